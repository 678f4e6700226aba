/*
 * The constructor assigns English display texts to fields inherited from LanguageStrings, so
 * creating one instance yields the whole set. Every value matches LanguageEN_US exactly. ok,
 * okLabel and confirm all hold "OK".
 */
package com.braletec.shared.multilanguage;

/** The Class LanguageEN_GB. */
public final class LanguageEN_GB extends LanguageStrings {

    /** Instantiates a new language enGB. */
    public LanguageEN_GB() {
        networkError = "Network error";
        systemError = "System error";
        appCompromised = "Application compromised";
        ok = "OK";
        // errorTitle and emptyLabel are left as empty strings here, while LanguageIT_IT gives
        // errorTitle a text.
        errorTitle = "";
        cancel = "Cancel";
        exit = "Exit";
        emptyLabel = "";
        okLabel = "OK";

        open = "Open";
        confirm = "OK";

        // Labels
        home = "Home";
        mobile = "Mobile";
        work = "Work";
        workFax = "Work Fax";
        homeFax = "Home Fax";
        pager = "Pager";
        other = "Other";
        callback = "Callback";
        car = "Car";
        companyMain = "Company Main";
        isdn = "ISDN";
        main = "Main";
        otherFax = "Other Fax";
        radio = "Radio";
        telex = "Telex";
        ttyTdd = "TTY TDD";
        workMobile = "Work Mobile";
        workPager = "Work Pager";
        assistant = "Assistant";
        mms = "MMS";
    }
}
