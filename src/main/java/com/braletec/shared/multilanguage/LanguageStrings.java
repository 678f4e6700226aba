package com.braletec.shared.multilanguage;

/** The texts the application shows, set by one of the Language classes. */
public class LanguageStrings {

    public String networkError;
    public String systemError;
    public String appCompromised;
    public String ok;
    public String errorTitle;
    public String cancel;
    public String exit;
    public String emptyLabel;
    public String okLabel;
    public String open;
    public String confirm;

    // Menu labels of the list browser, which no language sets.
    public String playLabel = "Play";
    public String deleteLabel = "Delete";
    public String helpLabel = "Help";

    // Labels of the phone types
    public String home;
    public String mobile;
    public String work;
    public String workFax;
    public String homeFax;
    public String pager;
    public String other;
    public String callback;
    public String car;
    public String companyMain;
    public String isdn;
    public String main;
    public String otherFax;
    public String radio;
    public String telex;
    public String ttyTdd;
    public String workMobile;
    public String workPager;
    public String assistant;
    public String mms;
}
