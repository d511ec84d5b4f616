public class ScoreEntry
{
  public int hole = 0;
  public int strokes = 0;
  public int cursor = 0;

  public boolean active = false;
  public byte[] letters = new byte[4];

  public byte[] holePars = new byte[18];
  
  public int frame = 0;
  public boolean edited = false;
  public int selection = -1;
  public int repeatCount = 0;

  public ScoreEntry(int hole, String name)
  {
    this(hole);
    setName(name);
  }

  public ScoreEntry(int hole)
  {
    this.hole = hole;

    // Hole 0 marks an entry with no stroke count, stored as -1.
    if (hole == 0)
      strokes = -1;
  }

  public void set(int hole, int strokes, String name)
  {
    this.hole = hole;
    this.strokes = strokes;
    setName(name);
  }

  public int totalScore()
  {
    int sum = 0;
    for (int i=0; i<holePars.length; i++)
      sum += holePars[i];
    return sum;
  }

  /**
   * par is a hole count, and the first par entries of parPerHole are summed. For example, a score
   * of 40 against a sum of 36 gives "+4"; equal gives "E".
   */
  public static String formatRelativePar(int score, int par)
  {
    int parSum = 0;
    
    for (int i=0; i<par; i++)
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

  /**
   * Exactly four characters are read. A-Z become 0-25, 0-9 become 26-35, space becomes 36 and '-'
   * becomes 38. Any other character keeps the previous letter.
   */
  public void setName(String name)
  {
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
    // With ignoreSkip, three calls are absorbed and only every fourth call changes the letter.
    if (repeatCount < 3 && ignoreSkip)
    {
      repeatCount++;
      return;
    }

    repeatCount = 0;

    if (up)
    {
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

  public void changeHole(boolean right)
  {
    if (right)
    {
      if (hole == 4)
        hole = 0;
      else
        hole++;
    }
    else
    {
      if (hole == 0)
        hole = 4;
      else
        hole--;
    }

    // Keeps strokes at -1 exactly when hole is 0, and starts it at 0 when leaving hole 0.
    if (hole == 0)
      strokes = -1;
    else if (strokes == -1)
      strokes = 0;

    GameScreen.assignPlayerNames(hole);
  }

  public void changeStrokes(boolean right)
  {
    if (hole == 0)
      return;

    if (right)
    {
      if (strokes == 0)
        strokes = 0;
      else
        strokes++;
    }
    else
    {
      if (strokes == 0)
        strokes = 0;
      else
        strokes--;
    }
  }
}
