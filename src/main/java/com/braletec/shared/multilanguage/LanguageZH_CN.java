/*
 * The constructor assigns display texts to fields inherited from LanguageStrings, building almost
 * every one from (char) casts of code points. isdn and ttyTdd remain ASCII literals, and
 * errorTitle and emptyLabel are empty.
 */
package com.braletec.shared.multilanguage;

/** The Class LanguageZH_CN. */
public final class LanguageZH_CN extends LanguageStrings {

    /** Instantiates a new language zhCN. */
    public LanguageZH_CN() {
        // Each text starts with "" so the following + operations concatenate strings. Without it,
        // char plus char would add numerically and produce an int.
        networkError = "" + (char) 32593 + (char) 32476 + (char) 38169 + (char) 35823;
        systemError = "" + (char) 31995 + (char) 32479 + (char) 38169 + (char) 35823;
        // This expression continues onto the next line and adds six characters in total.
        appCompromised = "" + (char) 24212 + (char) 29992 + (char) 31243 + (char) 24207
                + (char) 27844 + (char) 38706;
        // ok, okLabel and confirm use the identical two-code-point sequence, so a change to one
        // should be made to all three to keep them equal.
        ok = "" + (char) 30830 + (char) 23450;
        errorTitle = "";
        cancel = "" + (char) 21462 + (char) 28040;
        exit = "" + (char) 36864 + (char) 20986;
        emptyLabel = "";
        okLabel = "" + (char) 30830 + (char) 23450;

        open = "" + (char) 25171 + (char) 24320;
        confirm = "" + (char) 30830 + (char) 23450;

        // Labels
        home = "" + (char) 20303 + (char) 23429;
        mobile = "" + (char) 25163 + (char) 26426;
        work = "" + (char) 21333 + (char) 20301;
        // workFax, workMobile and workPager begin with work's two code points, and homeFax and
        // otherFax begin with home's and other's. workPager ends with pager's three, companyMain
        // ends with main's two, and the three fax texts share the same final two.
        workFax = "" + (char) 21333 + (char) 20301 + (char) 20256 + (char) 30495;
        homeFax = "" + (char) 20303 + (char) 23429 + (char) 20256 + (char) 30495;
        pager = "" + (char) 23547 + (char) 21628 + (char) 26426;
        other = "" + (char) 20854 + (char) 20182;
        callback = "" + (char) 22238 + (char) 25320 + (char) 21495 + (char) 30721;
        car = "" + (char) 36710 + (char) 36733 + (char) 30005 + (char) 35805;
        companyMain = "" + (char) 20844 + (char) 21496 + (char) 24635 + (char) 26426;
        isdn = "ISDN";
        main = "" + (char) 24635 + (char) 26426;
        otherFax = "" + (char) 20854 + (char) 20182 + (char) 20256 + (char) 30495;
        radio = "" + (char) 26080 + (char) 32447 + (char) 35013 + (char) 32622;
        telex = "" + (char) 30005 + (char) 25253;
        ttyTdd = "TTY TDD";
        workMobile = "" + (char) 21333 + (char) 20301 + (char) 25163 + (char) 26426;
        workPager = "" + (char) 21333 + (char) 20301 + (char) 23547 + (char) 21628 + (char) 26426;
        assistant = "" + (char) 21161 + (char) 29702;
        mms = "" + (char) 24425 + (char) 20449;
    }
}
