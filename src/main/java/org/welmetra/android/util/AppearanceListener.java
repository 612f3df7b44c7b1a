/*
 * Declares no methods; AppearanceSettings keeps an instance through setListener.
 */
package org.welmetra.android.util;

public interface AppearanceListener {

}
