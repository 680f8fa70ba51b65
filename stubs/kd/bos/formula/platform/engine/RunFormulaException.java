// Stand-in for the platform's formula engine error (the real platform is not here).
package kd.bos.formula.platform.engine;

public class RunFormulaException extends Exception {

    private static final long serialVersionUID = 1L;

    public RunFormulaException(String message) {
        super(message);
    }

    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
