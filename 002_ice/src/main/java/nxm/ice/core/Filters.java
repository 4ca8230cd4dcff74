/*
 * Static FIR filter design helpers. genFirKais builds a Kaiser-windowed lowpass, highpass or band
 * filter as interleaved real and imaginary taps, shifting band filters to their center frequency.
 * genWindowFilter builds real taps with a rectangular, raised-cosine or Hamming window. sinx and
 * sincfunc keep sin(x)/x finite at zero, and besselIO supplies the Bessel values the Kaiser window
 * needs.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreCommon;

public class Filters extends CoreCommon {
  public static final int FIRKAIS_LOW=1, FIRKAIS_HIGH=2, FIRKAIS_BAND=3;
  public static double sinx(double arg) { 
    double num = sin(arg);
    // sin(x)/x at zero is taken as its limit, 1.
    if (fabs(arg) < 1.0e-20 && fabs(num) < 1.0e-20) return 1.0;
    return num/arg; 
  }
  public static double besselIO(double x) {
    // Sums the series with terms (x/2)^(2k)/(k!)^2, each built from the last, until a term drops
    // below 2e-9 of the sum.
    double d = 0.0, ds = 1.0, s = 1.0;
    do {
        d += 2;
        ds = ds*x*x/(d*d);
        s += ds;
    } while (!(ds-s*2.0e-9 < 0.));
    return s;
  }
  /*
  * Kaiser window FIR filter design
  */
  public static int genFirKais(int type, double f1, double f2, double f3, double attn, float[] filt, int ntap) {
    // With fsamp 2 frequencies run up to 1 at half the sample rate; attn 60 and ftnbw 0.1 give
    // mtap 72.4, so 73 taps.
    double fcntr = f1, fpass = (type == FIRKAIS_BAND) ? (f2*0.5) : f1, ftnbw = f3, fsamp = 2.0, mtap = (attn-8.0)/(14.357078426905355 * ftnbw/fsamp), beta;
    ntap = (ntap <= 0) ? (int)(mtap+1.5): ntap; if (ntap <= 0) return 0; 
    // Kaiser's beta rule; attn 60 gives beta 0.1102*51.3, about 5.65.
    if (attn > 50.0) beta = 0.1102*(attn-8.7); else
    if (attn >= 21.0) beta = 0.5842*pow(attn-21,0.4)+0.07886*(attn-21); else beta = 0.0; 
    // The cutoff sits mid transition band, and the highpass is an all-pass impulse minus the
    // lowpass.
    double alpha = 0.5 * (ntap-1), fcut = (type == FIRKAIS_HIGH) ? (fpass-0.5*ftnbw): (fpass+0.5*ftnbw);
    fcut /= fsamp;
    double wcut = 6.283185307179586*fcut, den = besselIO(beta);
    // Non-band types use a zero center, so the taps are real and the imaginary halves are zero.
    if ((type == FIRKAIS_BAND)==false) fcntr = 0.0; 
    double strt = -0.5*(ntap-1), lo = 6.283185307179586*fcntr/fsamp, pcos, psin, wind, resp, factor;
    for (int i = 0; i < ntap; i++) {
      pcos = cos((strt+i)*lo); psin = sin((strt+i)*lo);
      resp = (2.0 * fcut) * sinx(wcut*(i-alpha));
      if (type == FIRKAIS_HIGH) resp = sinx(3.141592653589793*(i-alpha)) - resp;
      factor = sqrt(1-pow((1.0*i-alpha)/alpha,2.0));
      wind = besselIO(beta*factor) / den;
      // filt must hold 2*ntap floats, real then imaginary for each tap.
      filt[i+i+0] = (float)(wind*resp*pcos);
      filt[i+i+1] = (float)(wind*resp*psin);
    }
    return ntap;
  }
  public static double sincfunc(double x) { 
    double num = sin(x), sinc=1.0;
    if ((fabs(num) > 1.0e-20) && (fabs(x) > 1.0e-20)) sinc = num/x;  
    return sinc; 
  }
  public static float[] genWindowFilter(int len, int wtype, int ftype, double freq1, double freq2, double fs) {
    float filt[] = new float[len];
    double win, ideal, alpha;
    freq1 /= fs;
    freq2 /= fs;
    // freq1 is now a fraction of fs; wtype 1 and 2 pick the two cosine windows, any other value
    // none, and ftype 2 makes a highpass by subtracting from an impulse.
    alpha = 0.5 * (len - 1);
    for (int i = 0; i < len; i++) {
      win = 1.0;
      if (wtype == 1) { win = 0.5 - 0.5 * cos((i*3.141592653589793)/alpha); }
      if (wtype == 2) { win = 0.54 - 0.46 * cos((i*3.141592653589793)/alpha); }
      ideal = (2.0 * freq1) * sincfunc(6.283185307179586 * freq1 * (i - alpha));
      if (ftype == 2) ideal = sincfunc(3.141592653589793 * (i - alpha)) - ideal;
      filt[i] = (float)(win * ideal);
    }
    return filt;
  }
}
