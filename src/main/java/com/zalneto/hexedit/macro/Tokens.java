/*
 * Lists the token kinds. Kinds with a title are keywords and symbols matched by exact text, and
 * kinds without one are set by Tokenizer's own classification. A static map from title to kind is
 * built once, when the enum class loads, and serves every lookup.
 */
package com.zalneto.hexedit.macro;

import java.util.TreeMap;

public enum Tokens {
    TOKENIZER_NEW("new"),
    TOKENIZER_END("end"),
    TOKENIZER_UNTIL("until"),
    TOKENIZER_WHILE("while"),
    TOKENIZER_IF("if"),
    TOKENIZER_ELSE("else"),
    TOKENIZER_FUNCTION("function"),
    TOKENIZER_RETURN("return"),
    TOKENIZER_REPEAT("repeat"),
    TOKENIZER_CLASS("class"),
    TOKENIZER_EXTENDS("extends"),
    TOKENIZER_SWITCH("switch"),
    TOKENIZER_CASE("case"),
    TOKENIZER_DEFAULT("default"),
    TOKENIZER_START("begin"),
    TOKENIZER_CONTINUE("continue"),
    TOKENIZER_BREAK("break"),
    TOKENIZER_BYTE("byte"),
    TOKENIZER_INTEGER("integer"),
    TOKENIZER_LONG("long"),
    TOKENIZER_DOUBLE("double"),
    TOKENIZER_STRING("string"),
    TOKENIZER_VAR("var"),
    TOKENIZER_STATIC("static"),
    TOKENIZER_ABSTRACT("abstract"),
    TOKENIZER_EXIT("exit"),
    TOKENIZER_TRUE("true"),
    TOKENIZER_FALSE("false"),
    TOKENIZER_NULL("null"),
    TOKENIZER_THIS("this"),
    TOKENIZER_SUPER("super"),
    TOKENIZER_PARENT("parent"),
    TOKENIZER_ASSIGMENT("="),
    TOKENIZER_PLUS("+"),
    TOKENIZER_MINUS("-"),
    TOKENIZER_AND("&"),
    TOKENIZER_OR("|"),
    TOKENIZER_XOR("^"),
    TOKENIZER_SHL("<<"),
    TOKENIZER_SHR(">>"),
    TOKENIZER_ASTR("*"),
    TOKENIZER_SLASH("/"),
    TOKENIZER_MOD("%"),
    TOKENIZER_LT("<"),
    TOKENIZER_GT(">"),
    TOKENIZER_LTE("<="),
    TOKENIZER_GTE(">="),
    TOKENIZER_EQ("=="),
    TOKENIZER_NQ("!="),
    TOKENIZER_LOGIC_AND("&&"),
    TOKENIZER_LOGIC_OR("||"),
    TOKENIZER_NOT("!"),
    TOKENIZER_CR("\n"),
    TOKENIZER_COMMA(","),
    TOKENIZER_SEMICOLON(";"),
    TOKENIZER_LEFTPAREN("("),
    TOKENIZER_RIGHTPAREN(")"),
    TOKENIZER_LEFTSQUARE("["),
    TOKENIZER_RIGHTSQUARE("]"),
    TOKENIZER_LEFTBRACE("{"),
    TOKENIZER_RIGHTBRACE("}"),
    TOKENIZER_DOT("."),
    TOKENIZER_HASH("#"),
    TOKENIZER_BACKSLASH("\\"),
    TOKENIZER_WORD(null),
    TOKENIZER_WRONG_CHARACTER(null),
    TOKENIZER_CONSTANT(null),
    TOKENIZER_STRING_CONSTANT(null),
    TOKENIZER_COMMENT(null),
    TOKENIZER_ENDCODE(null);

    private String title;
    /**
     * Keyed by the exact title, so lookups are case sensitive and "If" is not IF.
     */
    private static TreeMap<String, Tokens> tokens = new TreeMap<>();

    static {
        Tokens[] arr = values();
        for (Tokens t : arr)
            if (t.getTitle() != null)
                tokens.put(t.getTitle(), t);
    }

    /**
     * Any text that is not exactly a title, such as "count", gives WORD.
     */
    public static Tokens getTokenForName(String name) {
        Tokens token = tokens.get(name);
        return token == null ? TOKENIZER_WORD : token;
    }

    private Tokens(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
