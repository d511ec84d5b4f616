/**
 * Holds one player's score-card entry: a type from 0 to 4, a colour, a four-letter name and
 * strokes for 18 holes. The name is stored as indices into GameScreen.alphaText. changeLetter,
 * moveCursor, changeType and changeColor edit the entry one step per call, with cursor marking the
 * letter being changed.
 */
public class ScoreEntry
{
  public int type = 0;
  public int color = 0;
  public int cursor = 0;

  public boolean active = false;
  /**
   * Indices into GameScreen.alphaText; getName reads one character at each.
   */
  public byte[] letters = new byte[4];

  public byte[] strokes = new byte[18];
  
  public int frame = 0;
  public boolean edited = false;
  public int selection = -1;
  public int repeatCount = 0;

  public ScoreEntry(int type, String name)
  {
    this(type);
    setName(name);
  }

  public ScoreEntry(int type)
  {
    this.type = type;

    // Type 0 marks an entry with no colour, stored as -1.
    if (type == 0)
      color = -1;
  }

  public void set(int type, int color, String name)
  {
    this.type = type;
    this.color = color;
    setName(name);
  }

  public int totalScore()
  {
    int sum = 0;
    for (int i=0; i<strokes.length; i++)
      sum += strokes[i];
    return sum;
  }

  /**
   * The first holes entries of parPerHole are summed. For example, a score of 40 against a sum of
   * 36 gives "+4"; equal gives "E".
   */
  public static String formatRelativePar(int score, int holes)
  {
    int parSum = 0;
    
    // holes must not exceed the length of GameScreen.parPerHole.
    for (int i=0; i<holes; i++)
      parSum += GameScreen.parPerHole[i];
      
    int diff = score - parSum;
    if (diff < 0)
      return String.valueOf(diff);
    else if (diff > 0)
      return "+" + diff;
    else
      return "E";
  }

  public String getName()
  {
    String out = "";

    for (int i=0; i<4; i++)
      out += GameScreen.alphaText.substring(letters[i], letters[i] + 1);

    return out;
  }

  public void setName(String name)
  {
    // name needs at least four characters. A to Z give 0 to 25, digits give 26 to 35, space gives
    // 36 and a hyphen gives 38; any other character leaves that letter as it was.
    for (int i=0; i<4; i++)
    {
      byte nameByte = (byte)name.charAt(i);

      if (nameByte >= 65 && nameByte <= 90)
        letters[i] = (byte)(name.charAt(i) - 65);
      else if (nameByte >= 48 && nameByte <= 57)
        letters[i] = (byte)(name.charAt(i) - 48 + 26);
      else if (nameByte == 32)
        letters[i] = 36;
      else if (nameByte == 45)
        letters[i] = 38;
    }
  }

  public void changeLetter(boolean up, boolean ignoreSkip)
  {
    // With ignoreSkip, three calls are skipped and the fourth changes the letter, so a repeated
    // key moves one step per four calls; without it, each call changes the letter.
    if (repeatCount < 3 && ignoreSkip)
    {
      repeatCount++;
      return;
    }

    repeatCount = 0;

    if (up)
    {
      // Letters cycle 0 to 36 and wrap at either end.
      if (letters[cursor] == 36)
        letters[cursor] = 0;
      else
        letters[cursor]++;
    }
    else
    {
      if (letters[cursor] == 0)
        letters[cursor] = 36;
      else
        letters[cursor]--;
    }

    edited = true;
  }

  public void moveCursor(boolean right)
  {
    if (right)
    {
      if (cursor == 3)
        cursor = 0;
      else
        cursor++;
    }
    else
    {
      if (cursor == 0)
        cursor = 3;
      else
        cursor--;
    }
  }

  public void changeType(boolean right)
  {
    if (right)
    {
      if (type == 4)
        type = 0;
      else
        type++;
    }
    else
    {
      if (type == 0)
        type = 4;
      else
        type--;
    }

    // Keeps color at -1 exactly when type is 0, and starts it at 0 when leaving type 0.
    if (type == 0)
      color = -1;
    else if (color == -1)
      color = 0;

    GameScreen.assignPlayerNames(type);
  }

  public void changeColor(boolean right)
  {
    // Entries of type 0 have no colour to change.
    if (type == 0)
      return;

    if (right)
    {
      if (color == 0)
        color = 0;
      else
        color++;
    }
    else
    {
      if (color == 0)
        color = 0;
      else
        color--;
    }
  }
}
