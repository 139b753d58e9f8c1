// Stand-in for the ENOVIA database client: the evaluator of MQL where clauses.
package matrix.db.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import matrix.util.MatrixException;

/**
 * Evaluates an MQL where clause on an object: "&&"/"||"/"AND"/"OR", "!"/"NOT", parentheses, the comparisons
 * == != &lt; &lt;= &gt; &gt;= on strings, numbers and dates (selects ending with ".generic" compare in the generic
 * date format), "~~"/"!~~" (pattern match, any case), "~="/"!~=" and "matchlist"/"smatchlist" 'list' 'separator'.
 */
final class Where
{
    private final List<String> tokens;
    private final boolean[] quoted;
    private final SimpleDateFormat dateFormat;
    private int pos;
    private Store.Obj obj;

    private Where(String expression, SimpleDateFormat dateFormat) throws MatrixException
    {
        this.dateFormat = dateFormat;
        List<String> list = new ArrayList<>();
        List<Boolean> q = new ArrayList<>();
        lex(expression, list, q);
        this.tokens = list;
        this.quoted = new boolean[q.size()];
        for (int i = 0; i < q.size(); i++)
        {
            this.quoted[i] = q.get(i);
        }
    }

    /**
     * A parsed where clause, to be tested on many objects.
     */
    interface Test
    {
        boolean test(Store.Obj o) throws MatrixException;
    }

    static Test compile(String expression, SimpleDateFormat dateFormat) throws MatrixException
    {
        if (expression == null || expression.isBlank())
        {
            return o -> true;
        }
        Where where = new Where(expression, dateFormat);
        return o ->
        {
            where.pos = 0;
            where.obj = o;
            boolean result = where.or();
            if (where.pos != where.tokens.size())
            {
                throw new MatrixException("Invalid where clause '" + expression + "' near '" + where.peek() + "'");
            }
            return result;
        };
    }

    private static void lex(String s, List<String> out, List<Boolean> quotedOut) throws MatrixException
    {
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '\'' || c == '"')
            {
                int end = s.indexOf(c, i + 1);
                if (end < 0)
                {
                    throw new MatrixException("Unbalanced quote in where clause '" + s + "'");
                }
                out.add(s.substring(i + 1, end));
                quotedOut.add(true);
                i = end + 1;
            }
            else if (c == '(' || c == ')')
            {
                out.add(String.valueOf(c));
                quotedOut.add(false);
                i++;
            }
            else
            {
                String op = null;
                for (String candidate : List.of("!~~", "!~=", "&&", "||", "==", "!=", "<=", ">=", "~~", "~=", "<", ">",
                                                "!"))
                {
                    if (s.startsWith(candidate, i))
                    {
                        op = candidate;
                        break;
                    }
                }
                if (op != null)
                {
                    out.add(op);
                    quotedOut.add(false);
                    i += op.length();
                    continue;
                }
                int start = i;
                int depth = 0;
                while (i < s.length())
                {
                    char d = s.charAt(i);
                    if (d == '[')
                    {
                        depth++;
                    }
                    else if (d == ']')
                    {
                        depth--;
                    }
                    else if (depth == 0 && (Character.isWhitespace(d) || "()'\"!=<>&|~".indexOf(d) >= 0))
                    {
                        break;
                    }
                    i++;
                }
                out.add(s.substring(start, i));
                quotedOut.add(false);
            }
        }
    }

    private String peek()
    {
        return this.pos < this.tokens.size() ? this.tokens.get(this.pos) : "";
    }

    private boolean accept(String... words)
    {
        if (this.pos < this.tokens.size() && !this.quoted[this.pos])
        {
            for (String w : words)
            {
                if (w.equalsIgnoreCase(this.tokens.get(this.pos)))
                {
                    this.pos++;
                    return true;
                }
            }
        }
        return false;
    }

    private String next() throws MatrixException
    {
        if (this.pos >= this.tokens.size())
        {
            throw new MatrixException("Unexpected end of where clause");
        }
        return this.tokens.get(this.pos++);
    }

    private boolean or() throws MatrixException
    {
        boolean value = and();
        while (accept("||", "OR"))
        {
            boolean right = and();
            value = value || right;
        }
        return value;
    }

    private boolean and() throws MatrixException
    {
        boolean value = not();
        while (accept("&&", "AND"))
        {
            boolean right = not();
            value = value && right;
        }
        return value;
    }

    private boolean not() throws MatrixException
    {
        if (accept("!", "NOT"))
        {
            return !not();
        }
        if (accept("("))
        {
            boolean value = or();
            if (!accept(")"))
            {
                throw new MatrixException("Missing ')' in where clause");
            }
            return value;
        }
        return comparison();
    }

    private boolean comparison() throws MatrixException
    {
        boolean leftQuoted = this.quoted[Math.min(this.pos, this.quoted.length - 1)];
        String left = next();
        List<String> values = leftQuoted ? List.of(left) : Store.values(this.obj, left);
        boolean generic = !leftQuoted && left.endsWith(".generic");
        if (generic && values.isEmpty())
        {
            values = Store.values(this.obj, left.substring(0, left.length() - ".generic".length()));
        }
        String op = peek();
        if (accept("matchlist", "smatchlist"))
        {
            List<String> list = Arrays.asList(next().split(java.util.regex.Pattern.quote(next()), -1));
            boolean ignoreCase = op.equalsIgnoreCase("matchlist");
            return values.stream().anyMatch(v -> list.stream().anyMatch(l -> ignoreCase ? l.equalsIgnoreCase(v)
                                                                                          : l.equals(v)));
        }
        if (!accept("==", "!=", "<", "<=", ">", ">=", "~~", "!~~", "~=", "!~="))
        {
            // a select alone is true when its value is TRUE
            return values.stream().anyMatch("TRUE"::equalsIgnoreCase);
        }
        String right = next();
        if (values.isEmpty())
        {
            values = List.of("");
        }
        boolean negated = op.startsWith("!");
        for (String v : values)
        {
            boolean result;
            switch (op)
            {
                case "~~":
                case "!~~":
                    result = Store.glob(right, v, true);
                    break;
                case "~=":
                case "!~=":
                    result = Store.glob(right, v, false);
                    break;
                default:
                    int cmp = compare(v, right, generic);
                    result = op.equals("==") ? cmp == 0
                             : op.equals("!=") ? cmp != 0
                             : op.equals("<") ? cmp < 0
                             : op.equals("<=") ? cmp <= 0
                             : op.equals(">") ? cmp > 0
                             : cmp >= 0;
                    negated = false;
            }
            if (negated ? !result : result)
            {
                return !negated;
            }
        }
        return negated;
    }

    private int compare(String left, String right, boolean generic)
    {
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null)
        {
            return l.compareTo(r);
        }
        Instant ld = date(left, this.dateFormat);
        Instant rd = date(right, generic ? StubDatabase.genericDateFormat() : this.dateFormat);
        if (ld != null && rd != null)
        {
            return ld.compareTo(rd);
        }
        if (isBoolean(left) && isBoolean(right))
        {
            return left.toLowerCase(Locale.ROOT).compareTo(right.toLowerCase(Locale.ROOT));
        }
        return left.compareTo(right);
    }

    private static boolean isBoolean(String s)
    {
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false");
    }

    private static BigDecimal number(String s)
    {
        try
        {
            return new BigDecimal(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static Instant date(String s, SimpleDateFormat format)
    {
        try
        {
            synchronized (format)
            {
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                java.util.Date d = format.parse(s, position);
                if (d == null || position.getIndex() != s.length())
                {
                    throw new ParseException(s, position.getErrorIndex());
                }
                return d.toInstant();
            }
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}
