package abbi.io.abbisdk;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Evaluates a campaign condition expression with EvalEx (booleans come out as 1 or 0). */
public class MathExpression {

    // a comparison of two quoted values ('a' == 'b', also JS's === and !==)
    private static final Pattern STRING_COMPARISON = Pattern.compile("'([^']*)'\\s*(==|!=)=?\\s*'([^']*)'");

    private final String expression;

    public MathExpression(String expression) {
        this.expression = expression;
    }

    public BigDecimal evaluate() {
        // EvalEx has no strings: compared strings become 1 or 0, quoted numbers plain numbers
        Matcher m = STRING_COMPARISON.matcher(expression);
        StringBuffer plain = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(plain, m.group(1).equals(m.group(3)) == m.group(2).equals("==") ? "1" : "0");
        }
        m.appendTail(plain);
        return new Expression(plain.toString().replaceAll("'(-?\\d+(\\.\\d+)?)'", "$1")).eval();
    }
}
