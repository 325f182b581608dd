/*
 * A two-valued outcome, where isSuccess holds only for Success.
 */
package valmeMex.valmeMex.generic;

public enum Status {
    Success,
    Failure;

    public boolean isSuccess() {
        return this == Success;
    }
}
