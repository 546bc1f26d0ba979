package abbi.io.abbisdk;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;

/** Evaluates a campaign condition expression with EvalEx (booleans come out as 1 or 0). */
public class MathExpression {

    private final String expression;

    public MathExpression(String expression) {
        this.expression = expression;
    }

    public BigDecimal evaluate() {
        return new Expression(expression).eval();
    }
}
