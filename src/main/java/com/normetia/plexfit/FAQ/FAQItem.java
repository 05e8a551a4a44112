/*
 * Question-and-answer pair for one FAQ row, set once in the constructor and only read afterwards.
 */
package com.normetia.plexfit.FAQ;

public class FAQItem {
    private String question;
    private String answer;

    public FAQItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return this.question;
    }

    public String getAnswer() {
        return this.answer;
    }
}
