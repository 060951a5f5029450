// Stand-in for the Jira host: parses the JQL the host can evaluate into a where-clause tree (system fields with =, !=, in, not in, is [not] EMPTY; searchable custom fields also with ~, !~, <, <=, >, >=; AND, OR, parentheses).
package host.jira;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Anything else (another field or operator, NOT, ORDER BY, a function other than currentUser()) is a parse error, so
 * that a query the host cannot evaluate never looks like one with no results.
 */
final class JqlParser {

    /** The fields the host evaluates, lower case; "key", "issuekey", "id" and "issue" are one field, as in Jira. */
    static final Set<String> FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("project", "key", "issuekey",
            "id", "issue", "issuetype", "type", "status", "statuscategory", "assignee", "resolution", "epic link", "parent")));

    private static final String SPECIAL = "()=,!<>~\"'";

    /** The operators of system fields; the validators of custom fields check theirs. */
    private static final Set<Operator> SYSTEM_OPERATORS = EnumSet.of(Operator.EQUALS, Operator.NOT_EQUALS, Operator.IN,
            Operator.NOT_IN, Operator.IS, Operator.IS_NOT);

    private final List<Token> tokens;
    private final Set<String> customFields;
    private int position;

    private JqlParser(List<Token> tokens, Set<String> customFields) {
        this.tokens = tokens;
        this.customFields = customFields;
    }

    /**
     * @param customFields the clause names of the searchable custom fields, lower case
     * @return the where-clause, null for a blank query (all issues)
     */
    static Clause parse(String jql, Set<String> customFields) throws JqlParseException {
        final JqlParser parser = new JqlParser(tokenize(jql == null ? "" : jql), customFields);
        if (parser.tokens.isEmpty()) {
            return null;
        }
        final Clause clause = parser.or();
        if (parser.position < parser.tokens.size()) {
            final Token next = parser.tokens.get(parser.position);
            if (next.isWord("order")) {
                throw new JqlParseException("ORDER BY is not supported by the host stand-in.");
            }
            throw new JqlParseException("Unexpected '" + next.text + "'.");
        }
        return clause;
    }

    private Clause or() throws JqlParseException {
        final List<Clause> clauses = new ArrayList<>();
        clauses.add(and());
        while (nextIsWord("or")) {
            position++;
            clauses.add(and());
        }
        return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
    }

    private Clause and() throws JqlParseException {
        final List<Clause> clauses = new ArrayList<>();
        clauses.add(primary());
        while (nextIsWord("and")) {
            position++;
            clauses.add(primary());
        }
        return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
    }

    private Clause primary() throws JqlParseException {
        if (nextIs(Kind.OPEN)) {
            position++;
            final Clause clause = or();
            expect(Kind.CLOSE, "')'");
            return clause;
        }
        if (nextIsWord("not")) {
            throw new JqlParseException("NOT is not supported by the host stand-in.");
        }
        return terminal();
    }

    private Clause terminal() throws JqlParseException {
        final Token field = next("a field name");
        if (field.kind != Kind.WORD && field.kind != Kind.STRING) {
            throw new JqlParseException("Expecting a field name but got '" + field.text + "'.");
        }
        final boolean custom = customFields.contains(field.text.toLowerCase(Locale.ROOT));
        if (!custom && !FIELDS.contains(field.text.toLowerCase(Locale.ROOT))) {
            throw new JqlParseException("Field '" + field.text + "' does not exist or is not supported by the host stand-in.");
        }
        final Operator operator = operator(field.text);
        if (!custom && !SYSTEM_OPERATORS.contains(operator)) {
            throw new JqlParseException("The operator '" + operator.getDisplayString() + "' is not supported by the host stand-in.");
        }
        final Operand operand;
        if (operator == Operator.IN || operator == Operator.NOT_IN) {
            operand = list();
        } else if (operator == Operator.IS || operator == Operator.IS_NOT) {
            final Token empty = next("EMPTY");
            if (!empty.isWord("empty") && !empty.isWord("null")) {
                throw new JqlParseException("The operator '" + operator.getDisplayString() + "' takes only EMPTY.");
            }
            operand = EmptyOperand.EMPTY;
        } else {
            operand = single();
        }
        return new TerminalClauseImpl(field.text, operator, operand);
    }

    private Operator operator(String field) throws JqlParseException {
        final Token token = next("an operator");
        if (token.kind == Kind.OPERATOR) {
            for (Operator operator : Operator.values()) {
                if (operator.getDisplayString().equals(token.text)) {
                    return operator;
                }
            }
            throw new JqlParseException("The operator '" + token.text + "' is not supported by the host stand-in.");
        }
        if (token.isWord("in")) {
            return Operator.IN;
        }
        if (token.isWord("not") && nextIsWord("in")) {
            position++;
            return Operator.NOT_IN;
        }
        if (token.isWord("is")) {
            if (nextIsWord("not")) {
                position++;
                return Operator.IS_NOT;
            }
            return Operator.IS;
        }
        throw new JqlParseException("Expecting an operator after '" + field + "' but got '" + token.text + "'.");
    }

    private Operand list() throws JqlParseException {
        expect(Kind.OPEN, "'('");
        final List<String> values = new ArrayList<>();
        values.add(value());
        while (nextIs(Kind.COMMA)) {
            position++;
            values.add(value());
        }
        expect(Kind.CLOSE, "')'");
        return new MultiValueOperand(values.toArray(new String[0]));
    }

    private String value() throws JqlParseException {
        final Token token = next("a value");
        // A word followed by '(' is refused here, so a function inside a list, even currentUser()
        // as in "assignee in (currentUser())", is a parse error in this stub, while Jira accepts
        // functions as list members; only single() lets currentUser() through.
        if (token.kind == Kind.STRING || (token.kind == Kind.WORD && !token.isWord("empty") && !token.isWord("null")
                && !nextIs(Kind.OPEN))) {
            return token.text;
        }
        throw new JqlParseException("Expecting a value but got '" + token.text + "'.");
    }

    private Operand single() throws JqlParseException {
        final Token token = next("a value");
        if (token.kind == Kind.STRING) {
            return new SingleValueOperand(token.text);
        }
        if (token.kind != Kind.WORD) {
            throw new JqlParseException("Expecting a value but got '" + token.text + "'.");
        }
        if (token.isWord("empty") || token.isWord("null")) {
            return EmptyOperand.EMPTY;
        }
        if (nextIs(Kind.OPEN)) {
            position++;
            expect(Kind.CLOSE, "')'");
            // The name is checked only after "()" has been read, so an argument such as
            // currentUser(x) fails at the expected ')' and never reaches this check.
            if (!HostJqlOperandResolver.CURRENT_USER.equalsIgnoreCase(token.text)) {
                throw new JqlParseException("The function '" + token.text + "' is not supported by the host stand-in.");
            }
            return new FunctionOperand(HostJqlOperandResolver.CURRENT_USER);
        }
        if (token.text.matches("-?\\d{1,18}")) {
            return new SingleValueOperand(Long.valueOf(token.text));
        }
        return new SingleValueOperand(token.text);
    }

    private Token next(String expected) throws JqlParseException {
        if (position >= tokens.size()) {
            throw new JqlParseException("Expecting " + expected + " but the query ended.");
        }
        return tokens.get(position++);
    }

    private void expect(Kind kind, String expected) throws JqlParseException {
        final Token token = next(expected);
        if (token.kind != kind) {
            throw new JqlParseException("Expecting " + expected + " but got '" + token.text + "'.");
        }
    }

    private boolean nextIs(Kind kind) {
        return position < tokens.size() && tokens.get(position).kind == kind;
    }

    private boolean nextIsWord(String word) {
        return position < tokens.size() && tokens.get(position).isWord(word);
    }

    private static List<Token> tokenize(String jql) throws JqlParseException {
        final List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < jql.length()) {
            final char c = jql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                tokens.add(new Token(Kind.OPEN, "("));
                i++;
            } else if (c == ')') {
                tokens.add(new Token(Kind.CLOSE, ")"));
                i++;
            } else if (c == ',') {
                tokens.add(new Token(Kind.COMMA, ","));
                i++;
            } else if (c == '"' || c == '\'') {
                final StringBuilder text = new StringBuilder();
                i++;
                while (i < jql.length() && jql.charAt(i) != c) {
                    if (jql.charAt(i) == '\\' && i + 1 < jql.length()) {
                        i++;
                    }
                    text.append(jql.charAt(i++));
                }
                if (i >= jql.length()) {
                    throw new JqlParseException("A quoted value is not closed.");
                }
                i++;
                tokens.add(new Token(Kind.STRING, text.toString()));
            } else if ("=!<>~".indexOf(c) >= 0) {
                final int start = i++;
                if (i < jql.length() && "=~".indexOf(jql.charAt(i)) >= 0 && c != '=' && c != '~') {
                    i++;
                }
                tokens.add(new Token(Kind.OPERATOR, jql.substring(start, i)));
            } else {
                final int start = i;
                while (i < jql.length() && !Character.isWhitespace(jql.charAt(i)) && SPECIAL.indexOf(jql.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, jql.substring(start, i)));
            }
        }
        return tokens;
    }

    private enum Kind { WORD, STRING, OPERATOR, OPEN, CLOSE, COMMA }

    private static final class Token {

        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean isWord(String word) {
            return kind == Kind.WORD && text.equalsIgnoreCase(word);
        }
    }
}
