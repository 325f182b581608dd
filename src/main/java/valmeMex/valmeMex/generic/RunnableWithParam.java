package valmeMex.valmeMex.generic;

/**
 * A Runnable that is handed one parameter before it runs.
 */
public abstract class RunnableWithParam<T> implements Runnable {
    /**
     * This stays null until setParam is called, so set it before the runnable runs.
     */
    protected T mParam;

    public void setParam(T param) {
        mParam = param;
    }
}
