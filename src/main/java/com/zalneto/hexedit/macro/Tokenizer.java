/*
 * Splits a range of an Editable into tokens, one call at a time. nextToken saves the current
 * position and lets sample consume the next lexeme into buffer through sample_op, sample_word or
 * sample_string. It then maps buffer to a kind with Tokens.getTokenForName, turns unknown words
 * into numeric or string constants, and turns a ';' into a comment that runs to the end of the
 * line. position is the only cursor and each call advances it, so tokens come out in text order.
 */
package com.zalneto.hexedit.macro;

import android.text.Editable;

public class Tokenizer {

    private String buffer;

    private Editable text;
    private int position;
    private int stop;
    private Token prev_token=new Token(Tokens.TOKENIZER_ENDCODE,-1,-1);

    public Tokenizer(Editable text, int start, int stop) {
        this.text = text;
        this.stop = stop;
        this.position = start;
    }

    public Token nextToken() {
        // End is reported once position is within one character of stop or of the end of the text.
        if (!(position < stop - 1 && position < text.length() - 1)) {
            return new Token(Tokens.TOKENIZER_ENDCODE, position, position);
        }
        // The span begins before any skipped spaces, so for "  if" the IF token runs from 0 to 4.
        int s = position;
        sample();
        Tokens start_token = Tokens.getTokenForName(buffer);
        switch (start_token) {
            case TOKENIZER_WORD:
                // Empty when only spaces or backslashes were skipped; the result is then a WORD
                // covering that whitespace.
                if (buffer.isEmpty()) break;
                if (buffer.charAt(0) >= '0' && buffer.charAt(0) <= '9')
                    start_token = Tokens.TOKENIZER_CONSTANT;
                if (buffer.charAt(0) == '\'')
                    start_token = Tokens.TOKENIZER_STRING_CONSTANT;
                break;
            case TOKENIZER_SEMICOLON:
                // Stops before the newline, which then comes back as its own CR token on the next
                // call.
                while (position < stop && position < text.length() && text.charAt(position) != '\n') {
                    buffer += text.charAt(position);
                    position++;
                }
                start_token = Tokens.TOKENIZER_COMMENT;
                break;
            case TOKENIZER_PARENT:
            case TOKENIZER_SUPER:
            case TOKENIZER_THIS:
            case TOKENIZER_FALSE:
            case TOKENIZER_TRUE:
            case TOKENIZER_NULL:
                start_token = Tokens.TOKENIZER_CONSTANT;
                break;
        }
        prev_token.token=start_token;
        // Nothing consumed means a character no sampler accepts, such as '@'; it is returned as a
        // one-character WRONG_CHARACTER and stepped over so scanning never stalls.
        if(s==position)
            return new Token(Tokens.TOKENIZER_WRONG_CHARACTER,s,++position);
        return new Token(start_token, s, position);
    }

    private void sample() {
        buffer = "";
        while (position < stop && position < text.length())
            switch (text.charAt(position)) {
                case ' ':
                // Outside a string a backslash is skipped just like a space.
                case '\\':
                    position++;
                    break;
                case '|':
                case '^':
                case '&':
                 case '!':   
                case '%':
                case '>':
                case '<':
                case '=':
                case '+':
                case '-':
                case '*':
                case '/':
                    sample_op();
                    return;
                case '(':
                case ')':
                case '{':
                case '}':
                case '.':
                case ';':
                case '[':
                case ']':
                case ',':
                    buffer += text.charAt(position++);
                    return;
                case '\n':
                    buffer += text.charAt(position++);
                    return;
                default:
                    sample_word();
                    return;
            }
    }

    /**
     * Collects consecutive operator characters greedily: "<<" gives SHL and "&&" gives LOGIC_AND,
     * while "=-" ends after "=" and leaves "-" for the next call.
     */
    private void sample_op() {
        int start = position;
        while (position < stop && position < text.length()) {
            switch (text.charAt(position)) {
                case '-':
                case '+':
                case '=':
                    // these characters are only taken as the first one of an operator
                    if (position != start) return;
                case '!':
                case '<':
                case '>':
                case '*':
                case '%':
                case '|':
                case '&':
                case '/':
                case '^':
                    buffer += text.charAt(position);
                    position++;
                    break;
                default:
                    return;
            }
        }
    }

    private void sample_word() {
        if (position >= text.length()) return;
        if (text.charAt(position) == '\'') {
            sample_string();
            return;
        }
        // A leading digit allows a decimal point followed by a digit: "3.14" gathers "3" and ".",
        // and the recursive call adds "14"; in "a.b" the dot ends the word.
        boolean sample_float = false;
        if (text.charAt(position) >= '0' && text.charAt(position) <= '9')
            sample_float = true;
        while (position < stop && position < text.length() &&
                ((text.charAt(position) >= 'a' && text.charAt(position) <= 'z') ||
                        (text.charAt(position) >= 'A' && text.charAt(position) <= 'Z') ||
                        (text.charAt(position) >= '0' && text.charAt(position) <= '9') || text.charAt(position) == '_')) {
            buffer += text.charAt(position);
            position++;
        }
        if ((position < stop && position < text.length() && text.charAt(position) == '.')
                && sample_float && position + 1 < text.length()
                && (text.charAt(position + 1) >= '0' && text.charAt(position + 1) <= '9')) {
            buffer += text.charAt(position++);
            if ((position < stop && position < text.length())) sample_word();
        }

    }

    private void sample_string() {
        // Both quotes stay in buffer. A backslash keeps itself and the next character, so \' does
        // not end the string, and an unclosed string stops before the newline with no closing
        // quote.
        buffer += text.charAt(position++);
        while (position < stop && position < text.length() && (text.charAt(position) != '\'' && text.charAt(position) != '\n')) {
            if (text.charAt(position) == '\\' && position + 1 < text.length())
                buffer += text.charAt(position++);
            buffer += text.charAt(position);
            position++;
        }
        if (position < stop && position < text.length() && text.charAt(position) == '\'')
            buffer += text.charAt(position++);

    }
}
