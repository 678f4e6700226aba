/*
 * The constructor assigns French display texts to fields inherited from LanguageStrings. Plain
 * ASCII literals are mixed with single characters whose code points are above 127. isdn, telex and
 * ttyTdd are spelled differently from the English variants, while ok, okLabel and confirm stay
 * "OK".
 */
package com.braletec.shared.multilanguage;

/** The Class LanguageFR_FR. */
public final class LanguageFR_FR extends LanguageStrings {

    /** Instantiates a new language frFR. */
    public LanguageFR_FR() {
        // Characters with code points above 127 are appended as (char) casts, so the source file
        // itself contains only ASCII. Each cast adds exactly one character to the string.
        networkError = "Erreur r" + (char) 233 + "seau";
        systemError = "Erreur syst" + (char) 232 + "me";
        appCompromised = "Application compromise";
        ok = "OK";
        errorTitle = "";
        cancel = "Annuler";
        exit = "Quitter";
        emptyLabel = "";
        okLabel = "OK";

        open = "Ouvrir";
        confirm = "OK";

        // Labels
        home = "Domicile";
        mobile = "Mobile";
        work = "Bureau";
        // The same (char) 233 pattern repeats in homeFax, pager, otherFax, workPager and telex, so
        // a change to one spelling likely needs the others checked.
        workFax = "T" + (char) 233 + "l" + (char) 233 + "copie bureau";
        homeFax = "T" + (char) 233 + "l" + (char) 233 + "copie domicile";
        pager = "T" + (char) 233 + "l" + (char) 233 + "avertisseur";
        other = "Autre";
        callback = "Rappel";
        car = "Voiture";
        companyMain = "Soci" + (char) 233 + "t" + (char) 233 + " (principal)";
        isdn = "RNIS";
        main = "Principal";
        otherFax = "Autre t" + (char) 233 + "l" + (char) 233 + "copie";
        radio = "Radio";
        telex = "T" + (char) 233 + "lex";
        ttyTdd = "TTY/TTD (malentendants)";
        workMobile = "Mobile (professionnel)";
        workPager = "T" + (char) 233 + "l" + (char) 233 + "avertisseur (professionnel)";
        assistant = "Assistant";
        mms = "MMS";
    }
}
