package abbi.io.abbisdk;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Evaluates a campaign condition expression with EvalEx (booleans come out as 1 or 0). */
public class MathExpression {

    private final String expression;

    public MathExpression(String expression) {
        this.expression = expression;
    }

    public BigDecimal evaluate() {
        // EvalEx compares numbers only: quoted values (the macros give 'value') are compared here first
        Matcher m = Pattern.compile("'([^']*)'\\s*(==|!=)\\s*'([^']*)'").matcher(expression);
        StringBuffer numeric = new StringBuffer();
        while (m.find()) m.appendReplacement(numeric, m.group(1).equals(m.group(3)) == m.group(2).equals("==") ? "1" : "0");
        m.appendTail(numeric);
        return new Expression(numeric.toString()).eval();
    }
}
