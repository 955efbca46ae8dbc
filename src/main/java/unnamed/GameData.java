/*
 * Reads the text resource into memory, splits it into lines and hands them out in file order
 * through next and list, so each static text field gets the line at its position; the templates
 * come last and are used by the format methods. load must run before any text field or format
 * method is used: until then the fields are null, and fill throws NullPointerException on a null
 * template. levelTable holds five levels at three ints each, and formatLevelMessage picks one of
 * the five failure templates by variant.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The game's texts, read by load from "/lang.dat", and its level table. lang.dat is UTF-8 text
 * with one string per line in the order load reads them; a '|' inside a line is a line break.
 * In the format templates "%0", "%1", ... stand for the values the format methods pass.
 */
public final class GameData {
   /** The GameScreen mode that draws the level. */
   public static final int MODE_PLAY = 3;
   /** Three entries per level: tile set, map id, colour variant. */
   public static final int[] levelTable = {0, 20, 0, 0, 30, 2, 0, 40, 3, 0, 50, 1, 0, 60, 2};
   public static final int[] tileDataIds = {10};
   public static final int[] tileImageIds = {41};
   public static final int[] tileImageCounts = {1};

   public static String loadingText;
   public static String labelBack;
   public static String labelMenu;
   public static String labelOk;
   public static String labelAlt;
   public static String labelPrev;
   public static String labelRetry;
   public static String labelExit;
   public static String emptyName;
   public static String defaultName;
   public static String titleText;
   public static String[] introTexts;
   public static String[][] introTextLines;
   public static String[] creditTexts;
   public static String[][] creditTextLines;
   public static String[] mainMenuShort;
   public static String[] mainMenuFull;
   public static String[] mainMenuShortAlt;
   public static String[] mainMenuFullAlt;
   public static String[] gameMenuItems;
   public static String[] helpMenuItems;
   public static String[] helpPages;
   public static String[] yesNoItems;
   public static String[] exitPrompt;
   public static String quitPrompt;
   public static String restartPrompt;
   public static String newGameText;
   public static String[] optionLabels;
   public static String onLabel;
   public static String offLabel;
   public static String optionsHint;
   public static String aboutText;
   public static String highScoreTitle;
   public static String onlineScoreTitle;
   public static String connectingText;
   public static String networkErrorText;
   public static String nameTitle;
   public static String namePrompt;
   public static String nameRequiredText;
   public static String noticeTitle;
   public static String pausedText;
   public static String loadErrorText;
   public static String resourceErrorText;
   public static String dataErrorText;
   public static String genericErrorText;
   public static String MSG_KEY;
   public static String MSG_GEM;
   public static String MSG_COIN;
   public static String MSG_NEED_GEM;
   public static String MSG_NO_GEM;
   public static String MSG_NEED_MORE;
   private static String summaryTemplate;
   private static String requiredTemplate;
   private static String resultTemplate;
   private static String[] levelMessageTemplates;

   private static Vector lines;

   /**
    * Reads the stream to its end one byte at a time and then decodes the whole buffer as UTF-8, so
    * a multi-byte character is never split across reads.
    */
   public static final void load(DataInputStream in) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0; ) {
         bytes.write(b);
      }
      String text = new String(bytes.toByteArray(), "UTF-8");
      lines = new Vector();
      // Splits on '\n'. For "a\n\nb" it yields "a", "" and "b". A final line without '\n' ends at
      // text.length(), and a trailing '\n' adds no empty element because start then equals the
      // length.
      for (int start = 0, end; start < text.length(); start = end + 1) {
         if ((end = text.indexOf('\n', start)) < 0) {
            end = text.length();
         }
         lines.addElement(text.substring(start, end).replace('|', '\n'));
      }
      // Each next() takes the current first line, so the order of these assignments must match the
      // file line for line. A file with too few lines makes Vector.elementAt(0) throw
      // ArrayIndexOutOfBoundsException partway through, and the fields already assigned keep their
      // new values.
      loadingText = next();
      labelBack = next();
      labelMenu = next();
      labelOk = next();
      labelAlt = next();
      labelPrev = next();
      labelRetry = next();
      labelExit = next();
      emptyName = next();
      defaultName = next();
      titleText = next();
      introTexts = list(4);
      // Only the outer array is sized here, one slot per intro text; each row stays null until
      // something else fills it.
      introTextLines = new String[introTexts.length][];
      creditTexts = list(2);
      creditTextLines = new String[creditTexts.length][];
      mainMenuShort = list(6);
      mainMenuFull = list(7);
      mainMenuShortAlt = list(7);
      mainMenuFullAlt = list(8);
      gameMenuItems = list(5);
      helpMenuItems = list(4);
      helpPages = list(4);
      yesNoItems = list(2);
      exitPrompt = list(2);
      quitPrompt = next();
      restartPrompt = next();
      newGameText = next();
      optionLabels = list(1);
      onLabel = next();
      offLabel = next();
      optionsHint = next();
      aboutText = next();
      highScoreTitle = next();
      onlineScoreTitle = next();
      connectingText = next();
      networkErrorText = next();
      nameTitle = next();
      namePrompt = next();
      nameRequiredText = next();
      noticeTitle = next();
      pausedText = next();
      loadErrorText = next();
      resourceErrorText = next();
      dataErrorText = next();
      genericErrorText = next();
      MSG_KEY = next();
      MSG_GEM = next();
      MSG_COIN = next();
      MSG_NEED_GEM = next();
      MSG_NO_GEM = next();
      MSG_NEED_MORE = next();
      summaryTemplate = next();
      requiredTemplate = next();
      resultTemplate = next();
      levelMessageTemplates = list(5);
      // Drops the line buffer. Any lines past the last template are discarded, and a later next()
      // would throw NullPointerException.
      lines = null;
   }

   private static String next() {
      // Removing element 0 shifts the rest of the Vector down, so the next call again reads index
      // 0.
      String line = (String)lines.elementAt(0);
      lines.removeElementAt(0);
      return line;
   }

   private static String[] list(int count) {
      String[] items = new String[count];
      for (int i = 0; i < count; ++i) {
         items[i] = next();
      }
      return items;
   }

   /** Replaces each "%<digit>" of the template with that value. */
   private static String fill(String template, String[] values) {
      // Example: "Level %0: %1" with {"3", "Bridge"} gives "Level 3: Bridge". A '%' at the end of
      // the template or before a non-digit is copied as it is. Only one digit is read, so "%12"
      // gives values[1] followed by "2". A digit at or beyond values.length throws
      // ArrayIndexOutOfBoundsException.
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < template.length(); ++i) {
         char c = template.charAt(i);
         if (c == '%' && i + 1 < template.length() && Character.isDigit(template.charAt(i + 1))) {
            // The pre-increment moves i onto the digit, so the loop's ++i then skips past it and
            // the digit is not copied.
            out.append(values[template.charAt(++i) - '0']);
         } else {
            out.append(c);
         }
      }
      return out.toString();
   }

   /** The level summary shown before play: level number, title, time limit, followers required. */
   public static final String formatSummary(int level, String title, int seconds, int required) {
      // Placeholders %0 to %3 map to level, title, seconds and required, in that order.
      return fill(summaryTemplate, new String[]{String.valueOf(level), title, String.valueOf(seconds), String.valueOf(required)});
   }

   public static final String formatRequired(int required) {
      return fill(requiredTemplate, new String[]{String.valueOf(required)});
   }

   /**
    * Placeholders %0 to %5 map to subtitle, seconds, rescued, total, level score and total score.
    */
   public static final String formatLevelResult(String subtitle, int seconds, int rescued, int total, int levelScore, int totalScore) {
      return fill(resultTemplate, new String[]{subtitle, String.valueOf(seconds), String.valueOf(rescued), String.valueOf(total),
            String.valueOf(levelScore), String.valueOf(totalScore)});
   }

   /** Failure screens 104-108 give variants 0-4: time out, blast, crater, mortar, too few followers. */
   public static final String formatLevelMessage(int level, int variant) {
      // The variant selects the template and the level fills %0; a variant outside 0 to 4 throws
      // ArrayIndexOutOfBoundsException.
      return fill(levelMessageTemplates[variant], new String[]{String.valueOf(level)});
   }
}
