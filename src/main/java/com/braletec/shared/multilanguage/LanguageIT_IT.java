/*
 * The constructor assigns Italian display texts, all plain ASCII literals, to fields inherited
 * from LanguageStrings. Unlike the other languages shown, errorTitle gets a non-empty value.
 * callback, isdn, telex, ttyTdd and mms keep the same text as in English.
 */
package com.braletec.shared.multilanguage;

/** The Class LanguageIT_IT. */
public final class LanguageIT_IT extends LanguageStrings {

    /** Instantiates a new language itIT. */
    public LanguageIT_IT() {
        networkError = "Errore rete";
        systemError = "Errore sistema";
        appCompromised = "Applicazione compromessa";
        ok = "OK";
        errorTitle = "Errore";
        cancel = "Cancella";
        exit = "Esci";
        emptyLabel = "";
        okLabel = "OK";

        open = "Aprire";
        confirm = "OK";

        // Labels
        home = "Casa";
        mobile = "Cellulare";
        work = "Ufficio";
        workFax = "Fax ufficio";
        homeFax = "Fax casa";
        pager = "Cercapersone";
        other = "Altro";
        callback = "Callback";
        car = "Automobile";
        companyMain = "Azienda, principale";
        isdn = "ISDN";
        main = "Principale";
        otherFax = "Altro fax";
        radio = "Segnale radio";
        telex = "Telex";
        ttyTdd = "TTY TDD";
        workMobile = "Cellulare lavoro";
        workPager = "Cercapersone ufficio";
        assistant = "Assistente";
        mms = "MMS";
    }
}
