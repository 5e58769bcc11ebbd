/*
 * Runs the whole game as a MIDlet: the constructor loads stored scores, fonts, texts and sounds,
 * then starts a thread whose run() loop drives the screens by gameState. For each state, run()
 * calls the matching load method, shows a fresh GameScreen, blocks in its gameLoop, and then calls
 * the matching unload method. The models, images and input arrays are public static fields, so
 * other classes read them while a screen is running. Persistent data goes through saveRecord and
 * openRecord, which keep one record per store. Key input flows from onKeyEvent into keyPressCount,
 * and computeKeyTotals later moves it into keyHeld.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMIDlet extends MIDlet implements Runnable {

   /**
    * Turn sign files, loaded in this order by loadTurnSignImages, so index n of turnSignImages is
    * the image named at index n here.
    */
   public static final String[] imageNames = { "cfd.png", "cfi.png", "cdd.png", "cdi.png" };
   
   /**
    * Circuit layout files indexed by Settings.selectedTrack in loadGameResources; with eight
    * entries the valid indices are 0 to 7. The menu track reads the first file by name.
    */
   public static final String[] circuitFiles = {
         "circuito0.ci",
         "circuito1.ci",
         "circuito2.ci",
         "circuito3.ci",
         "circuito4.ci",
         "circuito5.ci",
         "circuito6.ci",
         "circuito7.ci",
   };
   
   /**
    * Derived once from imageNames, so adding a file name there also grows turnSignImages.
    */
   public static final int imageCount = imageNames.length;
   
   /**
    * GameScreen. Canvas.
    */
   public static GameScreen gameScreen;

   /**
    * Display.
    */
   public static Display display;

   /**
    * Game or App state.
    *  0 - QUIT.
    *  1 - INITIALIZING.
    *  2 - DRIVING.
    *  3 - MAIN MENU.
    *  4 - WIN CHAMPIONSHIP.
    *  5 - LOSE CHAMPIONSHIP.
    *  6 - LOGO ZED.
    */
   public static int gameState;

   /**
    * App version.
    */
   public static String appVersion = "";

   /**
    * Max number of records.
    */
   public static int maxRecords = 8;

   /**
    * Small font.
    */
   public static TextRenderer smallFont;

   /**
    * Lines of texts.txt as split by readLines in the constructor; null if that file could not be
    * read.
    */
   public static String[] texts;
   /**
    * Lines of online.txt, read the same way as texts and null on a read error.
    */
   public static String[] onlineTexts;
   /**
    * Value of the pw_cu application property, or null when the descriptor does not define it.
    */
   public static String cuCode;

   /**
    * Whether the game resources are already loaded.
    */
   private boolean loaded = false;

   /**     * Track.     */
   public static Track track;
   /**     * Extra texture sets.     */
   public static TextureSet[] extraModels;
   /**     * Bike model (player).     */
   public static ModelActor playerBike;

   /**     * Textures of the rival bike models.     */
   public static TextureSet[][] bikeParts;
   /**     * Rival bike models.     */
   public static ModelActor[] bikes;

   /**     * Skybox component parts.     */
   public static TextureSet[] skyboxParts;
   /**     * Skybox model.     */
   public static ModelActor skybox;

   /**
    * Shadow model.
    */
   public static ModelActor shadowModel;

   /**
    * Loaded by loadGameResources and dropped by unloadGameResources together with dialsImage.
    */
   public static Image displayImage;
   public static Image dialsImage;

   /**     * Turn signs shown before a bend.     */
   public static Image[] turnSignImages;

   /**
    * Big font.
    */
   public static TextRenderer bigFont;
   /**
    * Medium font.
    */
   public static TextRenderer mediumFont;
   /**
    * Countdown models.
    */
   public static ModelActor[] countdownModels;

   /**     * Whether the menu is already created.     */
   public static boolean menuLoaded = false;
   
   /**     * Main menu background.     */
   public static Image menuBackground;

   /**
    * coverImage and mapImage are the last images loaded by loadMenuResources and are cleared by
    * unloadMenuResources.
    */
   public static Image coverImage;
   /**
    * A 20 by 20 pattern drawn in code by loadMenuResources rather than read from a file.
    */
   public static Image stripeImage;
   /**
    * Four menu bike models scaled by 3000, compared with 1024 for the race bikes.
    */
   public static ModelActor[] menuBikes;

   /**
    * Loaded in the constructor and never released in this file, so it stays available to every
    * screen.
    */
   public static Image ticksImage;
   /**
    * Built by loadMenuResources from the untextured m_ pieces and always laid out from
    * circuito0.ci.
    */
   public static Track menuTrack;

   /**
    * Menu image loaded by loadMenuResources and cleared by unloadMenuResources.
    */
   public static Image flagsImage;
   /**
    * Read from the same font file as smallFont, but created as a separate TextRenderer instance.
    */
   public static TextRenderer tinyFont;
   public static Image frameImage;
   public static Image mapImage;
   public static Image upFrame;
   public static Image downFrame;
   /**
    * Guard for loadWinResources; set true by it and reset to false by unloadWinResources.
    */
   public boolean winLoaded = false;
   /**     * Model released with the end screens.     */
   public static ModelActor winModelA;
   /**     * Model released with the end screens.     */
   public static ModelActor winModelB;
   /**
    * Set to win.png by loadWinResources or to lose.png by loadLostResources, whichever end screen
    * is loading.
    */
   public static Image resultImage;
   public static ModelActor winModelC;
   /**
    * Guard for loadLostResources; reset to false by unloadLostResources.
    */
   public boolean loseLoaded = false;
   /**
    * Guard that makes loadLogo read its two images only once until unloadLogo clears it.
    */
   public static boolean logoLoaded = false;
   public static Image logoZed;
   public static Image logoImage;
   
   /**     * Full table of records and keys (2 bytes per record).     */
   public static byte[] records = new byte[maxRecords * 2];
   /**
    * Key of the player (who is playing).     */
   public static byte playerKey;
   /**
    * Stored in the gameData record by saveGameData, in the same field order that loadGameData
    * reads back.
    */
   public static byte raceCount;
   public static byte championship;
   public static byte championshipBike;
   public static int championshipTime;
   
   /**
    * Stored in HiScoresData; loadHiScores sets it to -1 when no scores have been saved yet.
    */
   public static byte bestPoints;   
   /**
    * HiScore best time.
    */
   public static int bestTime;
   /**
    * bestTimeChampionship, hiScoreG and hiScoreH are written and read as single bytes in the
    * HiScoresData record.
    */
   public static byte bestTimeChampionship;
   public static byte hiScoreG;
   /**
    * Private, so it changes only through raiseLevel, which caps it at 3, and through loadGameData.
    * It is saved as one byte in gameData.
    */
   private static byte level = 0;
   /**
    * Changes only through raiseStars, which caps it at 2, and through loadGameData.
    */
   private static byte stars = 0;
   /**
    * Defaults to -1 when loadHiScores finds no stored scores.
    */
   public static byte hiScoreH;
   /**
    * HiScore name.
    */
   public static StringBuffer hiScoreName = new StringBuffer("");

   /**
    * Default to enabled; this file neither saves nor loads these two flags.
    */
   public static boolean soundOn = true;
   public static boolean vibrateOn = true;
   /**
    * Copied from PageFetcher in the constructor, after readAppProperties has filled it.
    */
   public static boolean onlineEnabled;
   public static boolean orderEnabled;

   /**
    * Keys up and down, for getting fast input.
    */
   public static boolean[] keyDown = new boolean[8];
   /**
    * This represents the total number of times a key have been pressed after
    * last computeKeyTotals call. This prevents the situation where, for
    * example, the key is pressed and released between two consecutive
    * computeKeyTotals calls and, moreover, this call is also performed between
    * key_pressed and key_released calls. This approach ensures the key stroke
    * is not missed.
    */
   public static byte[] keyHeld = new byte[8];
   /**
    * TEMPORAL for key counting. Should only be used and modified by
    * onKeyEvent, computeKeyTotals and resetKeys.
    */
   private static byte[] keyPressCount = new byte[8];

   /**
    * Typed text.
    */
   public static final StringBuffer typedText = new StringBuffer();
   /**
    * Max length of a text to get via typing.
    */
   public static int maxTextLength = 8;

   /**
    * If there is writing mode. While writing text, triple typing effect should
    * be properly handled.
    */
   public static boolean textMode = false;
   /**
    * Triple typing text.
    */
   public static char[][] keyLetters = { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F',
         '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R',
         'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' }, {}, {} };
   /**
    * Time measured for writing text with several digits.
    */
   private static long lastKeyTime;
   /**
    * Current letter of the active key.
    */
   private static int letterIndex;
   /**
    * Key pressed, as passed by system event.
    */
   private static int lastKey;

   /**     * Loaded sounds.     */
   public static int[] sounds = new int[9];

   /**     * This MIDlet, so it can be accessed from any point.     */
   public static MIDlet midlet;

   /**     * Show progressBar.     */
   private static void showProgress(int progress) {
      // showProgress updates only a LevelSelectCanvas, so a call made while another screen is
      // current does nothing. serviceRepaints makes the paint happen before returning, so the bar
      // advances even though the loading thread keeps working without yielding.
      if(display.getCurrent() instanceof LevelSelectCanvas){
         LevelSelectCanvas current = (LevelSelectCanvas) display.getCurrent();
         current.progress = progress;
         current.repaint();
         current.serviceRepaints();
      }
   }

   /**     * Load all game resources.     */
   public final void loadGameResources() {
      // The body runs at most once per load, because loaded becomes true at its end; a later call
      // skips straight to the circuit layout below. After unloadGameResources clears loaded, the
      // next call rebuilds everything.
      while (loaded == false) {

         // A fresh LevelSelectCanvas is made current first, so that the showProgress calls below
         // have a screen to draw on.
         LevelSelectCanvas progCanvas = new LevelSelectCanvas();
         display.setCurrent(progCanvas);

         // One circuit texture is read here and shared by every track piece through tex_ts.
         byte[] bmpTrack = ResourceLoader.getInstance().readFile(RaceScene.bmpFileName("Circuit"));

         showProgress(10);

         TextureSet[] tex_ts = new TextureSet[1];
         tex_ts[0] = new TextureSet(bmpTrack, true);
         showProgress(20);
         // Twelve slots, one per piece type; loadTrackParts leaves slot 0 empty as no-track.
         ModelActor[] tmp = new ModelActor[12];
         loadTrackParts(tmp, tex_ts);
         showProgress(30);

         // The pieces are wrapped here, but the layout is applied only after the loop, from
         // circuitFiles.
         track = new Track(tmp);

         showProgress(40);

         // Settings.selectedBike is zero-based while texture names start at Bike01. All bikes share
         // the Bike01 mesh; only the texture differs.
         int bikeNumber = Settings.selectedBike + 1;

         TextureSet bike_tex_ts[] = new TextureSet[1];

         // Example: selectedBike 2 gives bikeNumber 3 and the texture named from "Bike03". The
         // "Bike0" prefix keeps this form only for bike numbers 1 to 9.
         byte[] bmpBike = ResourceLoader.getInstance().readFile(
               RaceScene.bmpFileName("Bike0" + bikeNumber));
         bike_tex_ts[0] = new TextureSet(bmpBike, true);
         // The player uses the shared Bike01 mesh with the chosen texture, scaled by 1024 on every
         // axis like the rival bikes.
         playerBike = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("Bike01")), null, bike_tex_ts);
         playerBike.placement.scale(1024, 1024, 1024);

         // The shadow has no texture and keeps its stored scale.
         shadowModel = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("shadow")), null, null);

         showProgress(50);

         // Four rival bikes, each with its own texture array kept in bikeParts so
         // unloadGameResources can release the textures separately. The loop gives i = 0 the
         // Bike01 texture and i = 3 the Bike04 texture, so the player's texture also appears among
         // the rivals.
         bikes = new ModelActor[4];
         bikeParts = new TextureSet[4][];

         for (int i = 0; i < 4; ++i) {

            bmpBike = ResourceLoader.getInstance().readFile(
               RaceScene.bmpFileName("Bike0" + (i + 1)));

            bikeParts[i] = new TextureSet[] { new TextureSet(bmpBike, true) };

            bikes[i] = new ModelActor(ResourceLoader.getInstance().readFile(
                  RaceScene.mbacFileName("Bike01")), null, bikeParts[i]);
            bikes[i].placement.scale(1024, 1024, 1024);
         }

         showProgress(70);

         byte[] bmpSky = ResourceLoader.getInstance().readFile(RaceScene.bmpFileName("Skybox"));

         skyboxParts = new TextureSet[1];
         skyboxParts[0] = new TextureSet(bmpSky, true);
         skybox = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("Skybox")), null, skyboxParts);
         // The skybox scale of 40000 is far larger than the 15000 of the track pieces.
         skybox.placement.scale(40000, 40000, 40000);

         showProgress(90);
         
         showProgress(91);
         // The turn signs and the dashboard images are loaded between progress 91 and 92.
         loadTurnSignImages();
         displayImage = ResourceLoader.loadImage("Display.png");
         dialsImage = ResourceLoader.loadImage("dials.png");
         showProgress(92);

         showProgress(93);

         showProgress(94);

         // Index n holds the model shown for count n, and index 0 holds the GO model.
         countdownModels = new ModelActor[4];
         countdownModels[0] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("GO")), null, null);
         showProgress(95);
         countdownModels[1] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("1")), null, null);
         showProgress(96);
         countdownModels[2] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("2")), null, null);
         showProgress(97);
         countdownModels[3] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("3")), null, null);

         showProgress(98);

         showProgress(99);

         // Set only after every model has been built, so a loading failure leaves loaded false.
         loaded = true;
      }

      // The circuit layout is reloaded on every call, even when the models are already loaded, so
      // the chosen Settings.selectedTrack always applies. The index must be in the range 0..7.
      track.loadFromBytes(ResourceLoader.getInstance().readFile(circuitFiles[Settings.selectedTrack]));
   }
   
   /**
    * Fills turnSignImages in imageNames order; the array is replaced on every call.
    */
   private static void loadTurnSignImages() {
      turnSignImages = new Image[imageCount];
      for (int i = 0; i < imageCount; ++i) {
         turnSignImages[i] = ResourceLoader.loadImage(imageNames[i]);
      }
   }
   
   /**
    * The array needs at least 12 slots. Slot 0 stays null, and slots 1 to 11 get one mesh each,
    * all sharing the given textures. Each mesh is then scaled by 15000 and lifted by 900 on the y
    * axis.
    */
   private static void loadTrackParts(ModelActor[] parts, TextureSet[] textures) {
      parts[0] = null;
      parts[1] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("boxes")), null, textures);
      parts[2] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("easyTurn_01")), null, textures);
      parts[3] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("easyTurn_02")), null, textures);
      parts[4] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("easyTurn_03")), null, textures);
      parts[5] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("hardTurn_01")), null, textures);
      parts[6] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("hardTurn_02")), null, textures);
      parts[7] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("slope")), null, textures);
      parts[8] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("straight")), null, textures);
      parts[9] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("turn180_01")), null, textures);
      parts[10] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("turn180_02")), null, textures);
      parts[11] = new ModelActor(ResourceLoader.getInstance().readFile(RaceScene.mbacFileName("turn180_03")), null, textures);
      // Starting at 1 skips the empty no-track slot.
      for (int i = 1; i < 12; i++)  // Zero is no-track.
         if (parts[i] != null) {
            parts[i].placement.scale(15000, 15000, 15000);
            parts[i].placement.translate(0, 900, 0);
         }
   }

   /**     * Clear all game resources.     */
   public final void unloadGameResources() {
      // track is dereferenced without a null check, so this must follow a loadGameResources call
      // that built it.
      System.out.println("unloadGameResources - 1");
      if (track.actors != null) {
         for (int i = 0; i < track.actors.length; i++) {
            if (track.actors[i] != null) {
               track.actors[i].release();
               track.actors[i] = null;
            }
         }
         track.actors = null;
      }
      track = null;
      System.out.println("unloadGameResources - 2");
      // extraModels is not assigned in this file; the null check lets the unload go on when
      // nothing has set it.
      if (extraModels != null) {
         for (int i = 0; i < extraModels.length; i++)
            extraModels[i].release();
         extraModels = null;
      }

      System.out.println("unloadGameResources - 3");
      if (playerBike != null) {
         playerBike.release();
         playerBike = null;
      }
      turnSignImages = null;
      dialsImage = null;

      System.out.println("unloadGameResources - 4");

      if (shadowModel != null) {
         shadowModel.release();
         shadowModel = null;
      }
      System.out.println("unloadGameResources - 5");

      // The loop expects the four entries created by loadGameResources.
      if (bikeParts != null) {
         for (int i = 0; i < 4; i++) {
            for (int j = 0; j < bikeParts[i].length; j++) {
               if (bikeParts[i][j] != null) {

                  bikeParts[i][j].release();
                  bikeParts[i][j] = null;
               }
            }
            bikeParts[i] = null;
         }
         bikeParts = null;
      }
      System.out.println("unloadGameResources - 6");

      if (bikes != null) {
         for (int i = 0; i < 4; i++) {
            if (bikes[i] != null) {

               bikes[i].release();
               bikes[i] = null;
            }
         }
         bikes = null;
      }
      System.out.println("unloadGameResources - 7");

      if (skyboxParts != null) {

         for (int i = 0; i < skyboxParts.length; i++) {
            skyboxParts[i].release();
            skyboxParts[i] = null;
         }
         skyboxParts = null;
      }

      // The renderer background is cleared together with the skybox.
      if (skybox != null) {
         skybox.release();
         skybox = null;
         Renderer.setBackground(null);
      }
      displayImage = null;
      if (countdownModels != null) {

         for (int i = 0; i < countdownModels.length; i++) {
            countdownModels[i].release();
            countdownModels[i] = null;
         }
         countdownModels = null;
      }
      // The collector runs only after all the references above have been dropped. Resetting loaded
      // makes the next loadGameResources call rebuild everything.
      System.gc();
      loaded = false;
      System.out.println( "unloadGameResources - ON EXIT");
   }

   /**     * Load all menu resources.     */
   public static void loadMenuResources() {

      // Same run-once pattern as loadGameResources, using the static menuLoaded flag.
      while(menuLoaded == false){

         LevelSelectCanvas check = new LevelSelectCanvas();
         display.setCurrent(check);

         menuBikes = new ModelActor[4];

         // This local array hides the static bikeParts field, so race textures are left untouched;
         // these menu textures are referenced only by menuBikes.
         TextureSet[][] bikeParts = new TextureSet[4][];

         for (int i = 0; i < 4; ++i) {
            byte[] bmpBike = ResourceLoader.getInstance().readFile(
               RaceScene.bmpFileName("Bike0" + (i + 1)));

            bikeParts[i] = new TextureSet[] { new TextureSet(bmpBike, true) };
            menuBikes[i] = new ModelActor(ResourceLoader.getInstance().readFile(
                  RaceScene.mbacFileName("Bike01")), null, bikeParts[i]);
            menuBikes[i].placement.scale(3000, 3000, 3000);

         }

         // The menu pieces use the m_ meshes with no texture, and slot 0 stays empty as no-track.
         ModelActor[] models = new ModelActor[12];
         models[0] = null;
         models[1] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_boxes")), null, null);
         models[2] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_easyTurn_01")), null, null);
         models[3] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_easyTurn_02")), null, null);
         models[4] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_easyTurn_03")), null, null);
         models[5] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_hardTurn_01")), null, null);
         showProgress(10);
         models[6] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_hardTurn_02")), null, null);
         models[7] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_slope")), null, null);
         models[8] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_straight")), null, null);
         models[9] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_turn180_01")), null, null);
         models[10] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_turn180_02")), null, null);
         showProgress(20);
         models[11] = new ModelActor(ResourceLoader.getInstance().readFile(
               RaceScene.mbacFileName("m_turn180_03")), null, null);
         showProgress(30);

         // Starts at 1 for the empty slot. Every slot from 1 to 11 is filled above, so no null
         // check is needed, unlike in loadTrackParts.
         for (int i = 1; i < models.length; ++i) {
            models[i].placement.scale(16000, 16000, 16000);
         }

         menuTrack = new Track(models);
         menuTrack.loadFromBytes(ResourceLoader.getInstance().readFile("circuito0.ci"));

         menuBackground = ResourceLoader.loadImage("menuBackground.png");
         showProgress(50);

         Graphics g;

         // The stripe pattern is a black square crossed by grey diagonal lines two pixels apart.
         stripeImage = Image.createImage(20, 20);
         g = stripeImage.getGraphics();
         g.setClip(0, 0, stripeImage.getWidth(), stripeImage.getHeight());
         g.setColor(0xFF000000);
         g.fillRect(0, 0, stripeImage.getWidth(), stripeImage.getHeight());
         g.setColor(0xFF4A4A4A);
         int h = stripeImage.getHeight();
         // Starting x at -h makes the first line run from (-20,0) to (0,20). Lines then enter from
         // the left edge too, so the whole square is covered; x takes the values -20, -18, up to
         // 18.
         for (int x = - h; x < stripeImage.getWidth(); x += 2) {
            g.drawLine(x, 0, x + h, h);
         }

         showProgress(70);
         flagsImage = ResourceLoader.loadImage("flags.png");
         upFrame = ResourceLoader.loadImage("upframe.png");
         downFrame = ResourceLoader.loadImage("downframe.png");
         showProgress(75);

         showProgress(80);
         frameImage = ResourceLoader.loadImage("trama.png");

         showProgress(90);
         coverImage = ResourceLoader.loadImage("Portada.png");
         showProgress(95);
         mapImage = ResourceLoader.loadImage("Map.png");
         showProgress(100);
         menuLoaded = true;
         System.out.println("loadMenuResources - 8");
         // The pause for the collector happens only after a real load, not when the menu is
         // already loaded.
         pauseForGc();
      }
   }
   /*     * Pause for garbage collection.     */
   public static final void pauseForGc() {
      // Gives the collector a 400 ms window after freeing resources; an interrupted sleep is
      // ignored.
      System.gc();
      try {
         Thread.sleep(400);
      } catch (Exception e) {
      }
   }

   /**     * Clear all menu resources.     */
   public static void unloadMenuResources() {
      // Expects the four bikes built by loadMenuResources.
      if (menuBikes != null) {
         for (int i = 0; i < 4; i++) {

            menuBikes[i].release();
            menuBikes[i] = null;
         }
         menuBikes = null;
      }
      if (menuTrack != null) {
         if (menuTrack.actors != null) {
            for (int i = 0; i < menuTrack.actors.length; i++) {
               if (menuTrack.actors[i] != null) {
                  menuTrack.actors[i].release();
                  menuTrack.actors[i] = null;
               }
            }
            menuTrack.actors = null;
         }
         menuTrack = null;
      }
      // Clearing menuLoaded makes the next loadMenuResources call rebuild the menu.
      menuBackground = null;
      stripeImage = null;
      flagsImage = null;
      frameImage = null;
      coverImage = null;
      mapImage = null;
      menuLoaded = false;
   }

   /*     * Load all championship win resources.     */
   public final void loadWinResources() {
      // Shows the progress canvas and reads only win.png; the later progress calls just advance
      // the bar.
      if (winLoaded == false) {

         LevelSelectCanvas endWin = new LevelSelectCanvas();
         display.setCurrent(endWin);

         resultImage = ResourceLoader.loadImage("win.png");

         showProgress(30);

         showProgress(70);

         showProgress(90);

         showProgress(100);
      }

      // Set after the check, whether or not anything was loaded.
      winLoaded = true;

   }

   /**
    * Releases the race models (playerBike, track and skybox) as well as the win models. Each one
    * is checked for null, so this works whether or not unloadGameResources already released them.
    */
   public final void unloadWinResources() {

      if (playerBike != null) {
         playerBike.release();
         playerBike = null;
      }
      if (winModelB != null) {
         winModelB.release();
         winModelB = null;
      }
      if (winModelA != null) {

         winModelA.release();
         winModelA = null;
      }
      if (track != null) {

         if (track.actors != null) {
            for (int i = 0; i < track.actors.length; i++) {
               if (track.actors[i] != null) {
                  track.actors[i].release();
                  track.actors[i] = null;
               }
            }
            track.actors = null;
         }
         track = null;
      }
      if (skybox != null) {
         skybox.release();
         skybox = null;
         Renderer.setBackground(null);
      }
      if (winModelC != null) {
         winModelC.release();
         winModelC = null;
      }
      winLoaded = false;

   }

   /**
    * Like loadWinResources, but reads lose.png and shows no progress steps.
    */
   public final void loadLostResources() {
      if (loseLoaded == false) {
         System.out.println("loadChampionshipLostResources - On enter");

         LevelSelectCanvas end = new LevelSelectCanvas();
         display.setCurrent(end);

         resultImage = ResourceLoader.loadImage("lose.png");
      }
      loseLoaded = true;
      System.out.println("loadChampionshipLostResources - On Exit");

   }

   /**
    * Like unloadWinResources, but also drops resultImage and does not touch winModelA or
    * winModelC.
    */
   public final void unloadLostResources() {
      resultImage = null;

      if (playerBike != null) {
         playerBike.release();
         playerBike = null;
      }
      if (winModelB != null) {
         winModelB.release();
         winModelB = null;
      }
      if (track != null) {

         if (track.actors != null) {
            for (int i = 0; i < track.actors.length; i++) {
               if (track.actors[i] != null) {
                  track.actors[i].release();
                  track.actors[i] = null;
               }
            }
            track.actors = null;
         }
         track = null;
      }
      if (skybox != null) {
         skybox.release();
         skybox = null;
         Renderer.setBackground(null);
      }
      loseLoaded = false;
   }

   /**
    * Loads both logo images once; unloadLogo resets the guard so they can be read again.
    */
   public static void loadLogo() {
      if (logoLoaded == false) {

         logoZed = ResourceLoader.loadImage("Logo_zed.png");

         logoImage = ResourceLoader.loadImage("logo.png");

         logoLoaded = true;
      }
   }
   public static void unloadLogo() {
      logoZed = null;
      logoImage = null;
      logoLoaded = false;
   }

   /**
    * Replace the contents of a record store with the given data.
    * @param rm
    *           Name of the record store.
    * @param aux
    *           Data to store.
    */
   public static void saveRecord(String rm, ByteArrayOutputStream aux) {
      // Deletes every record before adding the new one, so the store holds exactly one record,
      // which openRecord reads back. Failures are only printed, so a failure part-way can leave
      // the store empty; the store is still closed.
      RecordStore log = null;
      try {
         // Passing true creates the store when it does not exist yet.
         log = RecordStore.openRecordStore(rm, true);
         RecordEnumeration e = log.enumerateRecords(null, null, false);
         while (e.hasNextElement()) {
            log.deleteRecord(e.nextRecordId());
         }

         // Add the record to the list.
         byte data[] = aux.toByteArray();
         // Runs after the deletion loop, so the new data becomes the only record.
         log.addRecord(data, 0, data.length);
         log.closeRecordStore();
         // aux is closed only on the success path.
         aux.close();
      } catch (Exception e) {
         e.printStackTrace();
         closeStore(log);
      }
   }

   /**
    * Open the first record of a record store.
    * @param rm
    *           Name of the record store.
    * @return Stream over the record, or null if it could not be read.
    */
   public static DataInputStream openRecord(String rm) {
      DataInputStream stream = null;
      RecordStore store = null;
      try {
         // Passing false means a missing store throws, and the method then returns null instead of
         // creating an empty store.
         store = RecordStore.openRecordStore(rm, false);
         RecordEnumeration e = store.enumerateRecords(null, null, false);
         // Only the first enumerated record is read. The stream wraps the byte array returned by
         // nextRecord, so the store can be closed before the caller reads from the stream.
         stream = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
         store.closeRecordStore();
      } catch (Exception e) {
         closeStore(store);
         return null;
      }
      return stream;
   }

   // Closes a store left open by a failed read or write.
   private static void closeStore(RecordStore store) {
      try {
         if (store != null) {
            // Errors while closing are swallowed, so cleanup never throws from the catch blocks
            // that call it.
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**     * Load game persistent data.     */
   public static boolean loadGameData() {
      try {
         DataInputStream aux;
         // A missing store returns false and leaves every field at its current value.
         aux = openRecord("gameData");
         if (aux == null) {
            return false;
         }
         // The layout is records (16 bytes with maxRecords 8), four bytes, the championshipTime
         // int, then level and stars: 26 bytes in all. The read order must mirror saveGameData.
         aux.read(records);
         playerKey = aux.readByte();
         raceCount = aux.readByte();
         championship = aux.readByte();
         championshipBike = aux.readByte();
         championshipTime = aux.readInt();
         level = aux.readByte();
         stars = aux.readByte();
         aux.close();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Writes the same 26-byte layout that loadGameData reads; a change to one method needs the same
    * change in the other.
    */
   public static void saveGameData() {
      try {
         ByteArrayOutputStream aux = new ByteArrayOutputStream();
         DataOutputStream d = new DataOutputStream(aux);
         d.write(records);
         d.writeByte(playerKey);
         d.writeByte(raceCount);
         d.writeByte(championship);
         d.writeByte(championshipBike);
         d.writeInt(championshipTime);
         d.writeByte(level);
         d.writeByte(stars);
         saveRecord("gameData", aux);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the stored scores, or on a missing store sets defaults and writes them so that the
    * store exists for later calls, returning false. An exception part-way prints the trace,
    * returns false and keeps the fields already read.
    */
   public static boolean loadHiScores() {
      try {
         DataInputStream aux;
         aux = openRecord("HiScoresData");
         if (aux != null) {
            bestPoints = aux.readByte();
            bestTime = aux.readInt();
            bestTimeChampionship = aux.readByte();
            hiScoreG = aux.readByte();
            hiScoreH = aux.readByte();
            // The shared StringBuffer is cleared and refilled in place, so every holder of the
            // reference sees the new name.
            hiScoreName.delete(0, hiScoreName.length());
            hiScoreName.insert(0, aux.readUTF());
            System.out.println(hiScoreName);
            aux.close();
            return true;
         }
         bestPoints = - 1;
         // Integer.MAX_VALUE as the default best time means any recorded time compares lower.
         bestTime = Integer.MAX_VALUE;
         bestTimeChampionship = 0;
         hiScoreG = 0;
         hiScoreH = - 1;
         hiScoreName.delete(0, hiScoreName.length());
         saveHiScores();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return false;
   }

   /**     * Raises current level.     */
   public final static void raiseLevel() {
      // Raises the level by one up to 3; at 3 the call does nothing.
      if (level < 3)
         ++level;
   }

   /**     * Raises championship stars.     */
   public final static void raiseStars() {
      // Raises the star count by one up to 2; at 2 the call does nothing.
      if (stars < 2)
         ++stars;
   }
   /*     * Returns championship stars.     */
   public final static byte getStars() {
      return stars;
   }

   /*     * Returns current level.     */
   public final static byte getLevel() {
      return level;
   }

   /**
    * Writes the same field order that loadHiScores reads: byte, int, three bytes, then the name as
    * modified UTF-8.
    */
   public static void saveHiScores() {
      try {
         ByteArrayOutputStream aux = new ByteArrayOutputStream();
         DataOutputStream d = new DataOutputStream(aux);
         d.writeByte(bestPoints);
         d.writeInt(bestTime);
         d.writeByte(bestTimeChampionship);
         d.writeByte(hiScoreG);
         d.writeByte(hiScoreH);
         d.writeUTF(hiScoreName.toString());
         saveRecord("HiScoresData", aux);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * A ghost record holds a short count n followed by n shorts. A missing store or a read error
    * returns null.
    */
   public static short[] loadGhost(int idx) {
      try {
         short s_aux[];
         DataInputStream d = openRecord("ghost" + idx);
         if (d == null) {
            return null;
         }
         // A negative stored count makes the array creation throw; the exception is caught and the
         // method returns null.
         s_aux = new short[d.readShort()];
         for (int i = 0; i < s_aux.length; ++i) {
            s_aux[i] = d.readShort();
         }
         d.close();
         return s_aux;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * If there is a saved ghost, returns its amount of key frames.
    * If there is not, returns a huge number.
    */
   public static short loadGhostTime(int idx) {
      try {
         DataInputStream d = openRecord("ghost" + idx);
         if (d == null) {
            return Short.MAX_VALUE;
         }
         short s_amount = d.readShort();
         d.close();
         return s_amount;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return Short.MAX_VALUE;
   }

   /**
    * Keeps the ghost with the fewest key frames. Example: stored 300, new 280: 300 < 280 is false,
    * so the new ghost is written; a new 320 is dropped. With no stored ghost, Short.MAX_VALUE lets
    * any array of up to 32767 entries be saved.
    */
   public static void saveGhost(int idx, short[] data) {
      try {
         short duration = loadGhostTime(idx);
         if (duration < data.length) {
            return;
         }
         ByteArrayOutputStream aux = new ByteArrayOutputStream();
         DataOutputStream d = new DataOutputStream(aux);
         // The length is written as a short, so the format holds at most 32767 key frames.
         d.writeShort(data.length);
         for (int i = 0; i < data.length; ++i) {
            d.writeShort(data[i]);
         }
         saveRecord("ghost" + idx, aux);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Each entry is a pair: the key at 2*i and the points at 2*i+1. Both bytes move together, so
    * keys stay matched with their points.
    */
   private static void swapRecords(int i, int j) {
      byte upper = records[2 * i];
      byte lower = records[2 * i + 1];
      records[2 * i] = records[2 * j];
      records[2 * i + 1] = records[2 * j + 1];
      records[2 * j] = upper;
      records[2 * j + 1] = lower;
   }

   /**     * Sort records in descending order using a selection sort algorithm.     */
   public static void sortRecords() {
      // For each position i, finds the entry from i onward with the highest points and swaps it
      // into place. The strict > keeps the earlier entry on ties. Example: points 3,7,7 swap the
      // first 7 to the front, then 7,3 become 7,7,3. Comparisons use signed bytes, so values above
      // 127 are stored as negatives and sort last.
      for (int i = 0; i < maxRecords; ++i) {
         int min = i;
         byte record = records[2 * i + 1];
         for (int j = i; j < maxRecords; ++j) {
            if (records[2 * j + 1] > record) {
               record = records[2 * j + 1];
               min = j;
            }
         }
         // When no later entry has higher points, min equals i and the swap changes nothing.
         swapRecords(min, i);
      }
   }

   /**     * Returns the points of the player's entry in records.     */
   public static byte getPlayerPoints() {
      // Looks up the pair whose first byte equals playerKey and returns its second byte.
      int i = 0;
      // Linear search for the first entry whose key byte equals playerKey.
      for (; i < maxRecords; ++i) {
         if (records[2 * i] == playerKey) {
            break;
         }
      }
      return records[2 * i + 1];
   }

   /**
    * Numeric value represented by the key code, or -1 if it is not a digit.
    */
   private static int digitValue(int get) {
      // Maps the standard MIDP numeric key codes KEY_NUM0 to KEY_NUM9 onto 0 to 9.
      switch (get) {
         case Canvas.KEY_NUM0:
            return 0;
         case Canvas.KEY_NUM1:
            return 1;
         case Canvas.KEY_NUM2:
            return 2;
         case Canvas.KEY_NUM3:
            return 3;
         case Canvas.KEY_NUM4:
            return 4;
         case Canvas.KEY_NUM5:
            return 5;
         case Canvas.KEY_NUM6:
            return 6;
         case Canvas.KEY_NUM7:
            return 7;
         case Canvas.KEY_NUM8:
            return 8;
         case Canvas.KEY_NUM9:
            return 9;
         default:
            return - 1;
      }
   }

   /**
    * Called for both presses and releases. Every call updates keyDown, presses also count into
    * keyPressCount, and while textMode is on, presses edit typedText.
    */
   public static void onKeyEvent(int keyCode, int action, boolean press) {
      // Map the action to its index in keyDown and keyPressCount.
      int idx = - 1;
      // The known game actions map as follows: Canvas.UP (1) to 0, DOWN (6) to 1, RIGHT (5) to 2,
      // LEFT (2) to 3 and FIRE (8) to 4. Actions -6, -7 and 57 map to 5, 6 and 7, and any other
      // action leaves idx at -1 so no array is touched.
      switch (action) {
         case - 7:
            idx = 6;
            break;
         case - 6:
            idx = 5;
            break;
         case 1:
            idx = 0;
            break;
         case 2:
            idx = 3;
            break;
         case 5:
            idx = 2;
            break;
         case 6:
            idx = 1;
            break;
         case 8:
            idx = 4;
            break;
         case 57:
            idx = 7;
            break;
      }
      if (idx != - 1) {
         // keyDown follows the latest event, so it is true only while the key is held.
         keyDown[idx] = press;
      }

      if (press) {
         if (idx != - 1) {
            // Only presses are counted, so a tap made entirely between two computeKeyTotals calls
            // is still seen.
            ++keyPressCount[idx];
         }
         // Update String typedText if textMode enabled.
         if (textMode == true) {
            // A keyCode of -8 removes the last character when any is present; digitValue then
            // returns -1 for it, so nothing is appended.
            if (keyCode == -8 && typedText.length() > 0) {
               typedText.deleteCharAt(typedText.length() - 1);
            }
            int digit = digitValue(keyCode);
            if (digit != - 1) {
               long time = System.currentTimeMillis();
               // The digit indexes keyLetters directly, so digit 2 gives A, B, C, 2.
               char[] triple = keyLetters[digit];
               if (triple.length != 0) {
                  // If last key was same and time is in limits,
                  // then cycle to the next letter of the key.
                  if (time - lastKeyTime < 500 && lastKey == keyCode) {
                     // Example: a first press of 2 appends 'A'. A second press of 2 within 500 ms
                     // deletes it and appends keyLetters[2][RaceScene.mod(1, 4)]. A different key,
                     // or a pause of 500 ms or more, starts again at letter 0.
                     letterIndex = RaceScene.mod(letterIndex + 1, triple.length);
                     typedText.deleteCharAt(typedText.length() - 1);
                  } else {
                     letterIndex = 0;
                  }
                  // At maxTextLength a new letter is not appended, but cycling still works,
                  // because it deletes before it appends.
                  if (typedText.length() < maxTextLength) {
                     typedText.append(triple[letterIndex]);
                  }
                  lastKeyTime = time;
                  lastKey = keyCode;
               }
            }
         }
      }
   }

   /**     * Update keyHeld.     */
   public static void computeKeyTotals() {
      // Rebuilds keyHeld from zero on each call, so it reflects only the presses since the
      // previous call.
      for (int i = 0; i < 8; ++i) {
         keyHeld[i] = 0;
      }
      for (int i = 0; i < 8; ++i) {
         while (keyPressCount[i] > 0) {
            // The loop drains keyPressCount to zero, adding each value before the decrement. A
            // count of 1 gives 1, and a count of 3 gives 3+2+1 = 6.
            keyHeld[i] += keyPressCount[i]--;
         }
      }
   }

   /**
    * Clears pending counts, totals and held flags, so presses from a previous screen do not carry
    * into the next one.
    */
   public static void resetKeys() {
      for (int i = 0; i < 8; ++i) {
         keyPressCount[i] = 0;
         keyHeld[i] = 0;
         keyDown[i] = false;
      }
   }

   /**
    * Read a file's lines.
    * @param fileName
    *           File to read the lines of.
    * @return Array of lines, or null if there was an input error.
    */
   public final static String[] readLines(String fileName) {
      // Splits the file on '\n' bytes and decodes each line as UTF-8. In UTF-8, byte 0x0A never
      // appears inside a multi-byte character, so splitting on bytes cannot cut a character. Any
      // exception returns null.
      String respEncoding = "UTF-8";
      try {
         // Read file as bytes
         byte[] fileBytes = ResourceLoader.getInstance()
               .readFile(fileName);
         // Read all file lines.
         Vector c_aux = new Vector();
         ByteArrayInputStream b_ins = new ByteArrayInputStream(fileBytes);
         ByteArrayOutputStream b_acu = new ByteArrayOutputStream();
         int i_aux = 0;
         // Bytes after the last '\n' are never added, so the final line is kept only if the file
         // ends with a newline.
         while ((i_aux = b_ins.read()) != - 1) {
            if (i_aux != '\n') {
               b_acu.write(i_aux);
            }
            if (i_aux == '\n') {
               String a_str = new String(b_acu.toByteArray(), respEncoding);
               c_aux.addElement(a_str);
               b_acu.reset();
            }
         }
         // Put it in the array. Kill the \r if any.
         String[] str = new String[c_aux.size()];
         for (int i = 0; i < c_aux.size(); ++i) {
            str[i] = (String) c_aux.elementAt(i);
            // Strips one trailing '\r', so files with CRLF line endings give the same strings as
            // files with LF endings.
            if (str[i].endsWith("\r")) {
               str[i] = str[i].substring(0, str[i].length() - 1);
            }
         }
         return str;
      } catch (Exception e) {
      }
      return null;
   }

   /**
    * The order matters here: the scores are loaded before the alias check, the display is obtained
    * before the loaders use it, and the controller thread starts last, after every static it reads
    * has been set.
    */
   public GameMIDlet() {
      // Initialize the sounds.
      for (int i = 0; i < sounds.length; ++i) {
         // Slots start at -1, so a slot is -1 until its SoundPlayer.load call below.
         sounds[i] = -1;
      }
      /**
       * This way it can be accessed (to quit) from any point.
       */
      midlet = this;
      /**
       * Obtain app version.
       */
      appVersion = getAppProperty("MIDlet-Version");
      // Both properties are read from the application descriptor; getAppProperty returns null for
      // an absent key.
      cuCode = getAppProperty("pw_cu");

      // ------------------------------------------------------------------------
      /**
       * Load high scores.
       */
      loadHiScores();
      /**
       * No hi score name yet, set hi score name alias.
       */
      if (hiScoreName.toString().compareTo("") == 0) {
         // Runs only when no name was stored. The alias is saved at once, so later runs find the
         // name in HiScoresData.
         String aux = getAppProperty("zedalias");
         if (aux != null) {
            hiScoreName.insert(0, aux);
            saveHiScores();
         }
      }
      // ------------------------------------------------------------------------
      /**
       * Retrieve needed properties.
       */
      PageFetcher.readAppProperties(this);
      // readAppProperties must come first; the URLs and the enabled flags are then copied into
      // this class's statics.
      PageFetcher.serverUrl = PageFetcher.buildUrl(0);
      onlineEnabled = PageFetcher.onlineEnabled;
      PageFetcher.orderUrl = PageFetcher.buildUrl(1);
      orderEnabled = PageFetcher.orderEnabled;
      display = Display.getDisplay(this);

      // ------------------------------------------------------------------------

      bigFont = TextRenderer.create(ResourceLoader.getInstance().readFile("nmgrd.nfont"));
      // Fonts are created from their raw files through TextRenderer.create.
      mediumFont = TextRenderer.create(ResourceLoader.getInstance().readFile("nmpqn.nfont"));
      smallFont = TextRenderer.create(ResourceLoader.getInstance().readFile("sf.nfont"));
      tinyFont = TextRenderer.create(ResourceLoader.getInstance().readFile("sf.nfont"));
      // If a file cannot be read, readLines returns null for texts or onlineTexts.
      texts = readLines("texts.txt");
      onlineTexts = readLines("online.txt");
      ticksImage = ResourceLoader.loadImage("Ticks.png");

      // Load and prepare players.
      SoundPlayer.getInstance();
      // Slot 0 is the menu music, which run() starts in state 3 and stops after it. Slots 2 to 4
      // load the clips for 1, 2 and 3.
      sounds[0] = SoundPlayer.load("numetal.mid");
      sounds[1] = SoundPlayer.load("go eco.amr");
      sounds[2] = SoundPlayer.load("1.amr");
      sounds[3] = SoundPlayer.load("2.amr");
      sounds[4] = SoundPlayer.load("3.amr");
      sounds[5] = SoundPlayer.load("CheckPoint eco.amr");
      sounds[6] = SoundPlayer.load("impact.amr");
      sounds[7] = SoundPlayer.load("siren1.amr");
      sounds[8] = SoundPlayer.load("derrape.amr");

      // The game is driven from this thread, so startApp has nothing to start.
      Thread controllerThread = new Thread(this);
      controllerThread.start();
   }

   /**
    * Nothing is restarted on resume; the controller thread started by the constructor keeps
    * running.
    */
   public void startApp() {

   }

   public void pauseApp() {
      // Acts only while driving and not already paused, so repeated pause events push state 5 onto
      // the controller only once.
      if (gameState == 2) {
         if (GameScreen.paused != true) {
            GameScreen.paused = true;
            GameScreen.instance.controller.pushState(5);
         }
      }
   }

   public void destroyApp(boolean destTriada) {

   }

   /**
    * nextState feeds gameState on each pass of the outer loop. Each case loads, shows a new
    * GameScreen, blocks in gameLoop and unloads, and the value left in gameState by then picks the
    * next case. A gameState of 0 ends the inner loop and exits the app.
    */
   public void run() {
      int nextState = 1;
      stateLoop: while (true) {
         gameState = nextState;

         while (gameState != 0) {

            switch (gameState) {
               case 1:
                  // Initializing: go to the logo.
                  gameState = 6;
                  // Settings.screenState is reset before the logo state begins.
                  Settings.screenState = 0;
                  break;
               case 2:
                  // In the race state the display mode is set before loading, while the menu state
                  // loads first.
                  RaceScene.setDisplayMode(0);
                  loadGameResources();
                  gameScreen = new GameScreen();
                  display.setCurrent(gameScreen);

                  // gameLoop blocks this thread until the screen finishes, so unloadGameResources
                  // runs only after the race has ended.
                  gameScreen.gameLoop();
                  unloadGameResources();
                  break;

               case 3:
                  loadMenuResources();
                  RaceScene.setDisplayMode(0);
                  gameScreen = new GameScreen();
                  display.setCurrent(gameScreen);
                  // The menu music starts just before the loop and stops after the menu resources
                  // are released.
                  RaceScene.playEffect(sounds[0]);
                  gameScreen.gameLoop();
                  unloadMenuResources();
                  SoundPlayer.stopPlayer(sounds[0]);
                  break;

               case 4:
                  loadWinResources();
                  RaceScene.setDisplayMode(0);
                  gameScreen = new GameScreen();
                  display.setCurrent(gameScreen);
                  gameScreen.gameLoop();
                  unloadWinResources();
                  break;
               case 5:
                  loadLostResources();
                  RaceScene.setDisplayMode(0);
                  gameScreen = new GameScreen();
                  display.setCurrent(gameScreen);
                  gameScreen.gameLoop();
                  unloadLostResources();
                  break;
               case 6:
                  /**
                   * logo.
                   */
                  loadLogo();
                  gameScreen = new GameScreen();
                  display.setCurrent(gameScreen);
                  // startTime is set just before the loop starts, on this fresh screen.
                  gameScreen.startTime = System.currentTimeMillis();
                  gameScreen.gameLoop();
                  unloadLogo();
                  // The logo always leads to the main menu, whatever gameState was left at;
                  // continue stateLoop copies nextState into gameState.
                  nextState = 3;
                  continue stateLoop;
               default:
                  break;
            }
         }
         /*
          * gameState is QUIT: exit the application.
          */
         exitApp();
         // run() ends here, so the controller thread stops after exitApp.
         return;
      }
   }

   /**
    * Exit Midlet.
    */
   public final void exitApp() {
      // destroyApp does nothing, so notifyDestroyed is what ends the MIDlet; any exception is only
      // printed.
      try {
         destroyApp(false);
         notifyDestroyed();
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

}
