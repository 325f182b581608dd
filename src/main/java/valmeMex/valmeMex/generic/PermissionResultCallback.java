/*
 * Receives the raw per-permission results plus one overall Success or Failure.
 */
package valmeMex.valmeMex.generic;

@FunctionalInterface
public interface PermissionResultCallback {
    void onPermissionResult(int[] rawResults, Status overallResult);
}
