/*
 * Implemented by the host activity to learn that activation succeeded.
 */
package unnamed;

public interface ActivationListener {
    void onActivationSuccess();
}
