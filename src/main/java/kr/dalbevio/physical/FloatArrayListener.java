package kr.dalbevio.physical;

/**
 * Listener for float values.
 */
public interface FloatArrayListener {
  /**
   * LightSettingListener reads values[0] as a whole number and values[1] as a fraction scaled by
   * 100.
   */
  void onValues(float[] values);
}
