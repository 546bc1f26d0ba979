/*
 * Evaluates an expression string and reduces it to the text "true" or "false", either as a return
 * value or through a callback. Both methods are synchronized on the class, so evaluations run one
 * at a time and never overlap.
 */
package abbi.io.abbisdk;

public class ExpressionEvaluator2 {

    public interface ResultCallback {
        void onResult(String result);
    }

    /**
     * An empty expression counts as "true" without being evaluated.
     */
    public static synchronized String evaluate(String jsExpression) {
        try {
            if (jsExpression.isEmpty()) {
                AbbiLog.verbose("Expression is empty, return true");
                return "true";
            }
            boolean res;

            try {
                MathExpression jsEvaluator = new MathExpression(jsExpression);
                // The value is truncated to an integer before the sign test, so 0.9 becomes 0 and
                // gives "false", and 1.5 becomes 1 and gives "true". A parse or evaluation failure
                // also gives "false".
                res = jsEvaluator.evaluate().toBigInteger().intValue() > 0;
                AbbiLog.info("JS Eval Result : [exp : [" + jsExpression +
                        " , res : " + (res ? "true" : "false") + "]");

            } catch (Exception e) {
                AbbiLog.error("Failed to evalJS : " + e.getLocalizedMessage());
                res = false;
            }
            return "" + (res ? "true" : "false");

        } catch (Exception e) {
            // Failures outside the evaluation itself, such as a null expression reaching isEmpty,
            // return "true", not "false".
            AbbiLog.logException(e);
            AbbiLog.error("===ERR evalJS " + jsExpression + " , " + e.getLocalizedMessage());
            return "true";
        }
    }

    public static synchronized void evaluateAsync(String jsExpression, ResultCallback callback) {
        try {
            if (jsExpression.isEmpty()) {
                AbbiLog.verbose("Expression is empty, return true");
                callback.onResult("true");
                return;
            }
            boolean res = true;

            try {
                MathExpression jsEvaluator = new MathExpression(jsExpression);
                res = jsEvaluator.evaluate().toBigInteger().intValue() > 0;
                AbbiLog.info("JS Eval Result : [exp : [" + jsExpression +
                        " , res : " + (res ? "true" : "false") + "]");

            } catch (Exception e) {
                res = false;
                AbbiLog.error("Failed to evalJS : " + e.getLocalizedMessage());
            } finally {
                // Because this runs in finally, the callback receives "false" after a failed
                // evaluation as well as the computed value after success. It runs on the calling
                // thread while the class lock is still held.
                callback.onResult("" + (res ? "true" : "false"));
            }
        } catch (Exception e) {
            AbbiLog.logException(e);
            AbbiLog.error("===ERR evalJS " + jsExpression + " , " + e.getLocalizedMessage());
            callback.onResult("true");
        }
    }
}
