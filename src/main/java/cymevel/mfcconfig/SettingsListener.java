/*
 * An empty interface that declares no methods or constants.
 */
package cymevel.mfcconfig;

public interface SettingsListener {
}
