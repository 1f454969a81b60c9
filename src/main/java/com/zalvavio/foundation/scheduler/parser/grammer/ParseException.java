/*
 * Parser error that can either carry a plain message or describe a failure from tokens. In the
 * token form, getMessage builds its text on demand. It echoes the tokens actually met after
 * currentToken, then every expected token sequence rendered through tokenImage. add_escapes makes
 * the echoed token text printable. The three constructors differ only in whether that token form
 * is enabled.
 */
package com.zalvavio.foundation.scheduler.parser.grammer;

public class ParseException extends Exception {
    /**
     * True only with the token-based constructor; getMessage then ignores the stored message and
     * works from the fields below.
     */
    protected boolean specialConstructor;
    public Token currentToken;
    public int[][] expectedTokenSequences;
    public String[] tokenImage;

    public ParseException(final Token currentToken, final int[][] expectedTokenSequences, final String[] tokenImage) {
        // An empty message is passed because getMessage computes the real text each time it is
        // called.
        super("");
        this.specialConstructor = true;
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
    }

    public ParseException() {
        this.specialConstructor = false;
    }

    public ParseException(final String message) {
        super(message);
        this.specialConstructor = false;
    }

    @Override
    public String getMessage() {
        if (!this.specialConstructor) {
            return super.getMessage();
        }
        final StringBuilder expected = new StringBuilder();
        int maxSize = 0;
        // Each row is one acceptable sequence of token kinds; maxSize keeps the longest row length
        // so that many actual tokens are echoed afterwards.
        for (int i = 0; i < this.expectedTokenSequences.length; ++i) {
            if (maxSize < this.expectedTokenSequences[i].length) {
                maxSize = this.expectedTokenSequences[i].length;
            }
            for (int j = 0; j < this.expectedTokenSequences[i].length; ++j) {
                expected.append(this.tokenImage[this.expectedTokenSequences[i][j]]).append(" ");
            }
            // A sequence not ending in kind 0 is only a prefix of valid input, so "..." shows that
            // more tokens would follow.
            if (this.expectedTokenSequences[i][this.expectedTokenSequences[i].length - 1] != 0) {
                expected.append("...");
            }
            expected.append(this.eol).append("    ");
        }
        final StringBuilder retval = new StringBuilder("Encountered \"");
        // Starts at the token after currentToken, the first one that failed to match.
        Token tok = this.currentToken.next;
        for (int j2 = 0; j2 < maxSize; ++j2) {
            if (j2 != 0) {
                retval.append(" ");
            }
            // Kind 0 ends the echo early and prints its image instead of any token text, since
            // there is nothing after it. With expected rows {5} and {7, 8}, maxSize is 2, so at
            // most two actual tokens are shown.
            if (tok.kind == 0) {
                retval.append(this.tokenImage[0]);
                break;
            }
            retval.append(this.add_escapes(tok.image));
            tok = tok.next;
        }
        retval.append("\" at line ").append(this.currentToken.next.beginLine).append(", column ").append(this.currentToken.next.beginColumn);
        retval.append(".").append(this.eol);
        // Picks singular or plural wording from the number of expected sequences.
        if (this.expectedTokenSequences.length == 1) {
            retval.append("Was expecting:").append(this.eol).append("    ");
        } else {
            retval.append("Was expecting one of:").append(this.eol).append("    ");
        }
        retval.append(expected.toString());
        return retval.toString();
    }

    /**
     * Uses the platform line separator, or "\n" when the property is unset.
     */
    protected String eol = System.getProperty("line.separator", "\n");

    protected String add_escapes(final String str) {
        final StringBuffer retval = new StringBuffer();
        for (int i = 0; i < str.length(); ++i) {
            switch (str.charAt(i)) {
                // NUL characters are dropped from the output entirely.
                case 0: { break;
                }
                case 8: {
                    retval.append("\\b");
                    break;
                }
                case 9: {
                    retval.append("\\t");
                    break;
                }
                case 10: {
                    retval.append("\\n");
                    break;
                }
                case 12: {
                    retval.append("\\f");
                    break;
                }
                case 13: {
                    retval.append("\\r");
                    break;
                }
                case 34: {
                    retval.append("\\\"");
                    break;
                }
                case 39: {
                    retval.append("\\'");
                    break;
                }
                case 92: {
                    retval.append("\\\\");
                    break;
                }
                default: {
                    final char ch;
                    if ((ch = str.charAt(i)) < ' ' || ch > '~') {
                        final String s = "0000" + Integer.toString(ch, 16);
                        retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                        break;
                    }
                    retval.append(ch);
                    break;
                }
            }
        }
        return retval.toString();
    }
}
