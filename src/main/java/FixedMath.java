// 12 bit fixed point decimals, radians for sine

public abstract class FixedMath
{
  // Integer fixed point functions (20.12)

  private static int SHIFT = 12;
  private static int DECIMALS = 4;
  public static int ONE = 1 << SHIFT;
  private static int MASK = ONE - 1;
  private static int DECIMAL_SCALE = 10000;

  private static int PI_FIXED = 12868; // 3.141592 * ONE
  private static int[] EXP_TABLE =
  {
    // e ^ n * ONE for n = 0..4
    ONE, 11134, 30266, 82270, 223636
  };

  public static int PI = PI_FIXED;
  public static int E = EXP_TABLE[1];

  public static int fromInt(int value)
  {
    return value << SHIFT;
  }

  public static int parse(String theString)
  {
    int dot = 0;
    int value = 0;
    int fraction = 0;
    String decString = "-1";
    boolean isNeg = false;

    // The string must be non-empty; the sign is stripped here and reapplied at the end.
    if ((theString.charAt(0)) == '-')
      isNeg = true;

    if ((dot = theString.indexOf('.')) >= 0)
    {
      decString = theString.substring(dot + 1, theString.length());

      // zero pad fraction for simplicity
      while (decString.length() < DECIMALS)
        decString = decString + "0";

      // only parse first DECIMALS chars
      if (decString.length() > DECIMALS)
        decString = decString.substring(0, DECIMALS);
    }
    else
      dot = theString.length();

    // Remove sign
    if ((isNeg ? 1 : 0) == dot)
      value = 0;
    else
      value = Integer.parseInt(theString.substring(isNeg ? 1 : 0, dot));

    // Without a dot, decString is "-1", so the +1 makes the fraction 0. For "1.4": 4096 + (4001 <<
    // 12) / 10000 = 5734.
    fraction = (Integer.parseInt(decString) + 1); // round up by 1

    value = ((value << SHIFT) + ((fraction << SHIFT) / DECIMAL_SCALE));

    return (isNeg) ? -value : value;
  }

  public static String format(int value)
  {
    boolean neg = false;

    if (value < 0)
    {
      neg = true;
      value = -value;
    }

    int whole = value >> SHIFT;
    // Four digits, truncated: 5734 formats as "1.3999".
    String dec = Integer.toString((((value & MASK) * DECIMAL_SCALE) >> SHIFT));

    // pad
    while (dec.length() < DECIMALS)
      dec = "0" + dec;

    return ((neg) ? "-" : "") + Integer.toString(whole) + "." + dec;
  }

  public static int max(int a, int b)
  {
    return (a >= b) ? a : b;
  }

  public static int roundToInt(int value)
  {
    // Pushes the value away from zero before dividing by ONE. Java division truncates toward
    // zero, so both signs round alike. For example, 81920 (20.0) gives 20.
    value = (value < 0) ? value - 2253 : value + 2253;

    return value / ONE;
  }

  public static int multiply(int a, int b)
  {
    int aL = a;
    boolean isNeg = false;
    int half_shift = SHIFT;
    int half_mask = MASK;

    // Optimize for a.fraction == 0 or b.fraction == 0
    if ((aL & half_mask) == 0)
      return ((aL >> half_shift) * b);

    if ((b & half_mask) == 0)
      return (aL * (b >> half_shift));

    // Use positives
    if (((aL < 0) && (b > 0)) || (a > 0) && (b < 0))
      isNeg = true;

    if (aL < 0)
      aL = -aL;

    if (b < 0)
      b = -b;

    // Shift both operands down until the product cannot overflow
    while (max(aL, b) >= 1 << (31 - half_shift))
    {
      aL >>= 1;
      b >>= 1;
      half_mask >>= 1;
      half_shift--;
    }

    // Multiply out upper and lower segments
    int result =
      ((((aL >> half_shift) * (b >> half_shift)) << half_shift) +
       (((aL & half_mask) * (b & half_mask)) >> half_shift) +
       (((aL & ~half_mask) * (b & half_mask)) >> half_shift) +
       (((aL & half_mask) * (b & ~half_mask)) >> half_shift)) << (SHIFT - half_shift);

    // A negative magnitude here means overflow. Unlike divide, multiply throws this to the caller.
    if (result < 0)
      throw new ArithmeticException("Overflow");

    return isNeg ? -result : result;
  }

  public static int divide(int a, int b)
  {
    // Any ArithmeticException, including division by zero, makes divide return 0.
    try
    {
      int aL = a;
      int bL = b;

      boolean isNeg = false;
      int shift = SHIFT;

      // Fast path
      if (bL == ONE)
        return a;
  
      // Whole number divisor
      if ((bL & MASK) == 0)
        return a / (bL >> shift);
  
      // Use positives
      if (((a < 0) && (b > 0)) || ((a > 0) && (b < 0)))
        isNeg = true;
  
      if (aL < 0)
        aL = -a;
      if (bL < 0)
        bL = -b;
  
      // Maximum cycles possible with remaining bits
      while (max(aL, bL) >= 1 << (31 - shift))
      {
        aL >>= 1;
        bL >>= 1;
        shift--;
      }
  
      // Left-shifting the reduced operand keeps it within 31 bits. For example, 1.0 / 1.5 is (4096
      // << 12) / 6144 = 2730, about 0.6665.
      int result = ((aL << shift) / bL) << (SHIFT - shift);
  
      return isNeg ? -result : result;
    }
    catch (ArithmeticException e)
    {
      return 0;
    }
  }

  public static int abs(int value)
  {
    return (value < 0) ? -value : value;
  }

  public static int sqrtNewton(int value, int iter)
  {
    int result;

    if (value < 0)
      throw new ArithmeticException("Bad Input");

    if (value == 0)
      return 0;

    result = (value + ONE) >> 1;
    for (int i = 0; i < iter; i++)
      result = (result + divide(value, result)) >> 1;

    if (result < 0)
      throw new ArithmeticException("Overflow");

    return result;
  }

  public static int sqrt(int value)
  {
    return (sqrtNewton(value, 16));
  }

  /**
   * Takes radians. The folding uses 180 - a and a - 360, which keep the sine unchanged.
   */
  public static int sin(int value)
  {
    int x, x2, c, c1, c2, c3, c4;

    // Polynomial coefficients
    c1 = 326;
    c2 = 6434;
    c3 = 2646;
    c4 = -18;
  
    // Radians to degrees, wrapped to 0 - 360 signed
    value = multiply(value, divide(fromInt(180), PI)) % fromInt(360);
  
    if (value < 0)
      value = fromInt(360) + value;
  
    if (value >= fromInt(90) && value < fromInt(270))
      value = fromInt(180) - value;
    else if (value >= fromInt(270) && value < fromInt(360))
      value = -(fromInt(360) - value);
  
    // Fixed-point degrees divided by 90 give the fraction of a quarter turn. For example, 45
    // degrees (184320) becomes 2048, or 0.5.
    x = value / 90;
    x2 = multiply(x, x);
  
    c = multiply(c4, x2);
    c = multiply(c + c1, x2);
    c = multiply(c - c3, x2);
    c = multiply(c + c2, x);
  
    return c;
  }

  public static int cos(int value)
  {
    // sin(π/2 - v) equals cos v.
    value = PI / 2 - value;
    return sin(value);
  }
}
