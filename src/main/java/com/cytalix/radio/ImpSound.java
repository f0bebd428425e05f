/*
 * Turns a JSON equalizer setting into Android audio effects on one audio session. apply releases
 * any effects it holds, then reads and clamps the settings. It builds an Equalizer whose levels
 * come from gainAt, sampled at the device's own band centres, plus optional BassBoost, Virtualizer
 * and LoudnessEnhancer stages. Each stage is built in its own try block, so one failing stage
 * leaves the others working.
 */
package com.cytalix.radio;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android audio-effect engine for the equalizer. */
final class ImpSound {
  /**
   * Centre frequencies in Hz of the ten user bands. eqOf and gainAt index their gain arrays by
   * these same positions.
   */
  static final int[] BANDS = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

  private Equalizer eq;
  private BassBoost bass;
  private Virtualizer virt;
  private LoudnessEnhancer loud;
  private int session = 0;
  /**
   * Holds space-separated "stage:message" entries from the last apply. It stays empty when no
   * stage threw.
   */
  String lastError = "";
  /**
   * Comma-separated names of the stages left enabled, such as "eq,bass". It is empty after
   * release.
   */
  String active = "";

  /**
   * Works on a log2 axis, so gains are blended per octave. Below 31 Hz or above 16 kHz the edge
   * band is held. For 44 Hz, k is about 0.5, giving roughly the mean of bands 0 and 1.
   */
  static double gainAt(double hz, double[] bands, double clarity, double crystal) {
    double x = Math.log(Math.max(20, hz)) / Math.log(2);
    double b0 = Math.log(BANDS[0]) / Math.log(2), b9 = Math.log(BANDS[BANDS.length - 1]) / Math.log(2);
    double g = 0;
    if (x <= b0) g = bands[0];
    else if (x >= b9) g = bands[BANDS.length - 1];
    else for (int i = 0; i < BANDS.length - 1; i++) {
      double a = Math.log(BANDS[i]) / Math.log(2), b = Math.log(BANDS[i + 1]) / Math.log(2);
      if (x >= a && x <= b) {
        double k = (x - a) / (b - a);
        g = bands[i] * (1 - k) + bands[i + 1] * k;
        break;
      }
    }
    double clarityLift = Math.log(2800) / Math.log(2), clarityDip = Math.log(300) / Math.log(2);
    // Clarity adds a bell of up to +5 dB centred at 2.8 kHz and a dip of up to -2.5 dB at 300 Hz.
    // One octave from a centre, the bell falls to about a quarter.
    g += 5 * clarity * Math.exp(-Math.pow(x - clarityLift, 2) / .72) - 2.5 * clarity * Math.exp(-Math.pow(x - clarityDip, 2) / .72);
    // Crystal rises linearly from 0 at 4 kHz to the full 6 dB times crystal at 8 kHz and above.
    if (hz >= 4000) g += 6 * crystal * Math.min(1, x - Math.log(4000) / Math.log(2));
    return g;
  }

  /**
   * Gains are clamped to ±12 dB. A missing array or entry gives 0 dB.
   */
  static double[] eqOf(JSONObject cfg) {
    double[] g = new double[BANDS.length];
    JSONArray a = cfg.optJSONArray("eq");
    for (int i = 0; i < BANDS.length; i++)
      g[i] = a == null ? 0 : Math.max(-12, Math.min(12, a.optDouble(i, 0)));
    return g;
  }

  /**
   * Each effect is released in its own try, so a failure in one still lets the rest be freed.
   */
  void release() {
    try {
      if (eq != null) eq.release();
    } catch (Throwable ignored) {
    }
    try {
      if (bass != null) bass.release();
    } catch (Throwable ignored) {
    }
    try {
      if (virt != null) virt.release();
    } catch (Throwable ignored) {
    }
    try {
      if (loud != null) loud.release();
    } catch (Throwable ignored) {
    }

    eq = null;
    bass = null;
    virt = null;
    loud = null;
    active = "";
  }

  void apply(int id, JSONObject cfg) {
    // Effects are dropped first, so a disabled, bypassed or invalid config leaves the session with
    // none.
    release();
    session = id;
    lastError = "";
    if (id <= 0 || cfg == null) return;
    if (!cfg.optBoolean("enabled", false) || cfg.optBoolean("bypass", false)) return;
    double[] bands = eqOf(cfg);
    double clarity = clamp(cfg.optDouble("clarity", 0));
    double crystal = clamp(cfg.optDouble("crystal", 0));
    double bassDb = Math.max(0, Math.min(12, cfg.optDouble("bass", 0)));
    double surround = clamp(cfg.optDouble("surround", 0));
    double night = clamp(cfg.optDouble("night", 0));
    StringBuilder built = new StringBuilder();
    try {
      eq = new Equalizer(0, id);
      short n = eq.getNumberOfBands();
      short[] range = eq.getBandLevelRange();
      double[] target = new double[n];
      double peak = 0;
      for (short i = 0; i < n; i++) {
        // getCenterFreq reports milliHertz, hence the division.
        target[i] = gainAt(eq.getCenterFreq(i) / 1000.0, bands, clarity, crystal);
        peak = Math.max(peak, target[i]);
      }
      // Pull every band down so the loudest one stays at most 9 dB above flat.
      double trim = Math.max(0, peak - 9);
      boolean any = false;
      for (short i = 0; i < n; i++) {
        // Band levels are in millibels, so a 4.5 dB target becomes 450 before it is clamped to the
        // device range.
        int level = (int) Math.round((target[i] - trim) * 100);
        any |= level != 0;
        eq.setBandLevel(i, (short) Math.max(range[0], Math.min(range[1], level)));
      }
      // A curve that rounds to flat leaves the equalizer allocated but disabled, and keeps it out
      // of active.
      eq.setEnabled(any);
      if (any) built.append("eq");
    } catch (Throwable e) {
      lastError += "eq:" + e.getMessage() + " ";
      if (eq != null) eq.release();
      eq = null;
    }
    if (bassDb > 0)
      try {
        bass = new BassBoost(0, id);
        if (bass.getStrengthSupported()) {
          // Maps 0–12 dB onto the 0–1000 strength scale, so 6 dB gives 500. If strength is
          // unsupported, the object stays allocated but disabled.
          bass.setStrength((short) Math.round(bassDb / 12 * 1000));
          bass.setEnabled(true);
          built.append(built.length() > 0 ? "," : "").append("bass");
        }
      } catch (Throwable e) {
        lastError += "bass:" + e.getMessage() + " ";
        if (bass != null) bass.release();
        bass = null;
      }
    if (surround > 0)
      try {
        virt = new Virtualizer(0, id);
        if (virt.getStrengthSupported()) {
          virt.setStrength((short) Math.round(surround * 1000));
          virt.setEnabled(true);
          built.append(built.length() > 0 ? "," : "").append("virtualizer");
        }
      } catch (Throwable e) {
        lastError += "virtualizer:" + e.getMessage() + " ";
        if (virt != null) virt.release();
        virt = null;
      }
    if (night > 0)
      try {
        loud = new LoudnessEnhancer(id);
        // Target gain is in millibels, so night 1.0 asks for 800 mB, which is 8 dB.
        loud.setTargetGain((int) Math.round(night * 800));
        loud.setEnabled(true);
        built.append(built.length() > 0 ? "," : "").append("loudness");
      } catch (Throwable e) {
        lastError += "loudness:" + e.getMessage() + " ";
        if (loud != null) loud.release();
        loud = null;
      }
    active = built.toString();
  }

  private static double clamp(double v) {
    return Double.isNaN(v) ? 0 : Math.max(0, Math.min(1, v));
  }
}
