/*
 * MainCanvas runs the application as a stack of numeric states. updateFrame and drawScene act on
 * the top state returned by peek(). notifyTop, onStateExit, onStateCovered and onStateUncovered
 * react when the stack changes. runLoadStep carries out the opcodes that notifyTop queues with
 * Preloader. Each frame is drawn into an off-screen image of canvas size and then copied to the
 * screen in one call. Progress and options are stored through paired reader and writer methods
 * that must use the same field order, and codes the user enters are matched in onCodeEntered and
 * mostly forwarded to onCommand.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends TouchKeypad {
    /**
     * Labels for the twelve keypad keys, in the order digits 0 to 9, then * and #, so index 10 is
     * * and index 11 is #.
     */
    public static final char[][] KEY_LABELS = {"0".toCharArray(), "1".toCharArray(), "2".toCharArray(), "3".toCharArray(),
            "4".toCharArray(), "5".toCharArray(), "6".toCharArray(), "7".toCharArray(), "8".toCharArray(),
            "9".toCharArray(), "*".toCharArray(), "#".toCharArray()};
    /**
     * The four fonts stay null until load step 13 registers their ids and creates them, so nothing
     * that draws text with them may run earlier.
     */
    private GraphicalFont grid;
    private GraphicalFont menuFont;
    private GraphicalFont skFont;
    private GraphicalFont smallFont;
    private Image appTitle;
    private char[] titleText;
    /**
     * Static and loaded in step 14 only while null, so it survives across canvas instances;
     * titleBg, by contrast, is reloaded every time step 14 runs.
     */
    private static SpriteFrames menuFrames;
    private static SpriteFrames titleBg;
    /**
     * Frame 0 is a track segment, frame 1 the left cap and frame 2 the right end of the loading
     * bar; the bar is skipped while this is null.
     */
    private SpriteFrames loadSheet;
    /**
     * Toggled by load step 21: the first run allocates 320 * 320 = 102400 ints, the next run drops
     * them again.
     */
    private static int[] rgbArray;
    /**
     * The Graphics from the latest drawScene call, kept so the finished off-screen image can be
     * copied onto it.
     */
    private Graphics g;
    /**
     * Off-screen buffer, created at width by height on the first drawScene and reused for every
     * later frame.
     */
    private Image img2;
    private Thread pauseDetectorThread;
    /**
     * 45 ints that are saved and restored in index order with the rest of the state and zeroed by
     * resetFlags.
     */
    private int[] counters;
    /**
     * The array sizes set here fix the saved record layout: 28 booleans, 45 ints and 15 booleans
     * are read and written in that order, so changing a size changes the format and older records
     * would be misread.
     */
    public MainCanvas() {
        addCornerAreas();
        slotUsed = new boolean[28];
        counters = new int[45];
        flagsBool = new boolean[15];
        // Each new canvas starts one PauseDetector thread for itself at maximum priority.
        if(pauseDetectorThread == null) {
            PauseDetector run = new PauseDetector(this);
            this.pauseDetectorThread = new Thread(run);
            pauseDetectorThread.setPriority(Thread.MAX_PRIORITY);
            pauseDetectorThread.start();
        }
    }
    /**
     * Restores state in the exact order writeState uses: title text, name and threshold pairs,
     * upgrade name and level, writeIndex, level, bestLevel, levelProgress, the three arrays, score
     * and done. When isUpgraded() is true it reads nothing and the current values stay.
     */
    public final void readState(DataInputStream in){
        try {
            if(isUpgraded()) {
                return;
            }
            titleText = in.readUTF().toCharArray();
            int num = in.readInt();
            // The name count comes from the stream and sizes both values and the threshold array, so
            // names and thresholds stay paired by index.
            char[][] temp = new char[num][];
            values = temp;
            this.setThresholds(new int[num]);

            for(int i = 0; i < num; ++i){
                values[i] = in.readUTF().toCharArray();
                this.thresholds[i] = in.readInt();
            }
            upgradeName = in.readUTF().toCharArray();
            upgradeLevel = in.readInt();
            writeIndex = in.readInt();
            level = in.readInt();
            // A stored level of 45 is loaded as 0; every other value passes through, and bestLevel
            // is still read from the stream.
            if(level == 45) level = 0;
            bestLevel = in.readInt();
            levelProgress = in.readInt();

            // These loop bounds come from the constructor, not from the record, so a record
            // written with other array sizes would shift every later field.
            for(int i = 0; i < slotUsed.length; ++i){
                slotUsed[i] = in.readBoolean();
            }
            for(int i = 0; i < counters.length; ++i){
                counters[i] = in.readInt();
            }
            for(int i = 0; i < flagsBool.length; ++i){
                flagsBool[i] = in.readBoolean();
            }

            score = in.readInt();
            done = in.readBoolean();
        }catch(Throwable e){
            // Rethrows the original exception unchecked; callers in runLoadStep catch it and keep the
            // defaults.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the four option values in writeOptions order: active flag, enabled, crosshair flag and
     * language index, which goes straight to TextResources.
     */
    public final void readOptions(DataInputStream in){
        try{
            setActive(in.readBoolean());
            enabled = in.readBoolean();
            setCrosshairShown(in.readBoolean());
            TextResources.setLanguage(in.readInt());
        }catch(Throwable e){
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns false and writes nothing when isUpgraded() is true; otherwise writes readState's
     * layout and returns true. Stream errors are not turned into false but rethrown unchecked.
     */
    public final boolean writeState(DataOutputStream out){
        try{
            if(isUpgraded()) return false;
            out.writeUTF(new String(titleText));
            // A null thresholds array writes a count of 0 and no pairs, which readState reads back
            // as two empty arrays.
            int size = (thresholds == null) ? 0 : thresholds.length;
            out.writeInt(size);
            for(int i = 0; i < ((thresholds == null) ? 0 : thresholds.length); ++i){
                out.writeUTF(new String(values[i]));
                out.writeInt(thresholds[i]);
            }
            // A null upgradeName, as left by code "#3000", is replaced with an empty array, so the
            // record holds an empty string and later reads give a non-null empty name.
            if(upgradeName == null){
                upgradeName = new char[0];
            }
            out.writeUTF(new String(upgradeName));
            out.writeInt(upgradeLevel);
            out.writeInt(writeIndex);
            out.writeInt(level);
            out.writeInt(bestLevel);
            out.writeInt(levelProgress);

            for(int i = 0; i < slotUsed.length; ++i){
                out.writeBoolean(slotUsed[i]);
            }
            for(int i = 0; i < counters.length; ++i){
                out.writeInt(counters[i]);
            }
            for(int i = 0; i < flagsBool.length; ++i){
                out.writeBoolean(flagsBool[i]);
            }

            out.writeInt(score);
            out.writeBoolean(done);
        }catch(Throwable e){
            throw sneakyThrow(e);
        }
        return true;
    }

    /**
     * Writes the four option values in the order readOptions expects; it returns true or throws,
     * never false.
     */
    public final boolean writeOptions(DataOutputStream out){
        try{
            out.writeBoolean(isActive(1));
            out.writeBoolean(enabled);
            out.writeBoolean(isCrosshairShown());
            out.writeInt(TextResources.getLanguage());
        }catch(Throwable e){
            throw sneakyThrow(e);
        }
        return true;
    }

    /**
     * Steps the preloader once per frame, then acts on the top state. Loading states wait until
     * Preloader.progress() returns -0x1000, the value the code treats as finished, and then move
     * on. States 4 and 6 pass input to ComponentTree, 7 ticks the game with delta, and 12 and 13
     * update pages and intro.
     */
    public final void updateFrame(int delta) {
        Preloader.step();
        switch(peek()){
            case 0:
                // State 0 has nothing to do and is replaced by state 1 on its first frame.
                replaceTop(1); return;
            case 9:
            case 1:
            case 2:
                if(Preloader.progress() == -0x1000){
                    replaceTop(4); return;
                }
                break;
            case 3:
                if(Preloader.progress() == -0x1000){
                    replaceTop(4); return;
                }
                break;
            case 8:
                if(Preloader.progress() == -0x1000){
                    // When cancel() returns true, state 6 is pushed on top of state 8 with
                    // component tree 30 instead of replacing 8 with the game state 7.
                    if(Preloader.cancel()) {
                        pushItem(6);
                        ComponentTree.loadById(30);
                        return;
                    }
                    replaceTop(7);
                }
                break;
            case 6:
            case 4:
                ComponentTree.processInput();
                return;
            case 12: updatePages(); return;
            case 13: updateIntro(); return;
            case 7: tickGame(delta); return;
            case 10:
                if(Preloader.progress() == -0x1000){
                    replaceTop(4); return;
                }
                break;
            case 11:
                if(Preloader.progress() == -0x1000) {
                    // A run that is not done gets string 7 as title text and goes to state 13; a
                    // done run goes to state 12.
                    if(!done){
                        char[] text = TextResources.getString(7);
                        textBuffer = text;
                        ComponentTree.updateTitleBoxes();
                        replaceTop(13);
                    }else
                        replaceTop(12);
                    return;
                }
                break;
        }
    }
    /**
     * Draws the top state's scene into img2, overlays drawGrid for every state, then copies the
     * whole image to the screen at 0,0.
     */
    public final void drawScene(Graphics g){
        if(img2 == null)
            img2 = Image.createImage(width,height);
        this.g = g;
        Graphics g_ = img2.getGraphics();
        int state = peek();
        switch (state){
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 11: {
                // State 1 draws a white screen with the title image centred, while the other
                // loading states fill blue behind the bar.
                if(state != 1){
                    g_.setColor(0x0080BF);
                    g_.fillRect(0,0, width, height);
                }else{
                    //intro image
                    g_.setColor(0xFFFFFF);
                    g_.fillRect(0,0,width,height);
                    if(appTitle != null){
                        g_.drawImage(appTitle,width / 2, height / 2,Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                int progress = Preloader.progress();
                if( progress!= -0x1000 && loadSheet != null){
                    //loading bar
                    int posY = (height * 1000 / 100) * 80 / 1000;
                    if(state != 1 && TextResources.isLoaded(0)) {
                        char[] loadText = TextResources.getString(0);
                        g_.setColor(0x000000);
                        menuFont.drawChars(g_, loadText, 0, loadText.length, width / 2 - menuFont.charsWidth(loadText, 0, loadText.length) / 2, posY - menuFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    // The track starts at 15% of width and is 70% wide; for width 240 that is 2400
                    // * 15 / 1000 = 36 and 2400 * 70 / 1000 = 168, so it spans x 36 to 204.
                    int trackX = (width * 1000 / 100) * 15 / 1000;
                    int trackY = posY + 1;
                    int trackWidth = (width * 1000 / 100) * 70 / 1000;
                    int fillHeight = loadSheet.getHeight(0);
                    // progress is 12-bit fixed point, so the clip shows the filled part only
                    int fillVal =  FixedMath.mul((trackWidth << 12), progress) >> 12;
                    g_.setClip(trackX, trackY, fillVal, fillHeight);
                    int capWidth = loadSheet.getWidth(1);
                    int rightEnd = loadSheet.getWidth(2);
                    int lineWidth = loadSheet.getWidth(0);
                    loadSheet.render(g_, 1, -1, trackX, trackY);
                    // Counts the whole segments that fit between the two caps; with trackWidth
                    // 168, caps 8 wide and segments 10 wide this is (168 - 16) / 10 = 15.
                    int linesCount = (trackWidth - capWidth - rightEnd) / lineWidth;
                    for(int i = 0; i < linesCount; i++ ){
                        loadSheet.render(g_, 0, -1, trackX + capWidth + lineWidth * i, trackY);
                    }
                    // One more segment is drawn just left of the right end to close the gap that
                    // integer division leaves; with the numbers above it starts at 36 + 168 - 16 =
                    // 188.
                    loadSheet.render(g_, 0, -1, trackX + trackWidth - (rightEnd << 1), trackY);
                    loadSheet.render(g_, 2, -1, trackX + trackWidth - rightEnd, trackY);
                    // Resets the clip to the full canvas so that drawGrid and later drawing are
                    // not cut off at the filled width.
                    g_.setClip(0, 0, width, height);
                }
                break;
            }
            case 4:
            case 6:
                ComponentTree.paint(g_);
                break;
            case 7:
                paintState(g_);
                break;
            case 12:
                paintPages(g_);
                break;
            case 13:
                paintIntro(g_);
                break;

        }
        drawGrid(g_);
        this.g.drawImage(img2,0,0,0);
    }
    /**
     * Outside the game state this calls recordState. In state 7 it collects garbage and forces an
     * immediate repaint, then pushes state 6 when getState() is 2 and getBoardState() does not
     * already report 6.
     */
    public final void onPause(){
        if(peek() != 7){
            recordState();
        }else{
            System.gc();
            repaint();
            serviceRepaints();
            if(getState() == 2 && getBoardState() != 6)
                pushItem(6);
        }
    }
    /**
     * After a pause every timer start moves forward by the pause length, and so does every end
     * time, reached or not, so a stopped timer keeps its elapsed time. An end time of 0 is left
     * at 0.
     */
    public final void shiftTimers(long time, long pauseDuration){
        // When startTimes is null nothing shifts. Example: start 1000, end 5000 and a pause of 300
        // become 1300 and 5300.
        if(GameTimer.startTimes != null){
            for(int i = 0; i < GameTimer.startTimes.length; ++i){
                GameTimer.startTimes[i] += pauseDuration;
                if(GameTimer.endTimes[i] != 0){
                    GameTimer.endTimes[i] += pauseDuration;
                }
            }
        }
    }
    /**
     * Unloads the component tree, then saves the secondary record before the primary one, both
     * with key -1.
     */
    public final void cleanup(){
        ComponentTree.unload(); int key = -1; this.saveSecondary(key);
        this.savePrimary(key);
    }
    /**
     * "#3000" clears upgradeName and saves at once; "#4796" and "#1111" are accepted and do
     * nothing; every other listed code goes unchanged to onCommand, and strings that match nothing
     * are ignored.
     */
    public final void onCodeEntered(String arg0) {
        if(arg0.equals("#3000")){
            upgradeName = null;
            savePrimary(-1);
            return;
        }
        if(arg0.equals("#6736")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#4796")){
            return;
        }
        if(arg0.equals("#7973")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#7971")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#7972")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#7978")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#7976")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#7974")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#7977")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#9466")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#9400")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#7267")){
            onCommand(arg0);
            return;
        }
        if(arg0.equals("#1111")){
            return;
        }
        if(arg0.equals("#6679")){
            onCommand(arg0);
            return;
        }
        // Prefix match so the nine variants #72680 to #72688 registered in runLoadStep all reach
        // onCommand.
        if(arg0.startsWith("#7268")){
            onCommand(arg0);
            return;
        }
    }

    /**
     * Runs when a state is entered and queues the loading steps the preloader will hand to
     * runLoadStep.
     */
    public final void notifyTop(int topState){
        // The order inside each list matters. For state 1, step 14 loads loadSheet so the bar can
        // draw, and 13 creates menuFont for the loading text. Step 1 writes default names and
        // resets progress before 10 reads record "a", so saved data overwrites the defaults. Step
        // 4 comes after 15, so the language check sees its final value.
        switch (topState){
            case 7:
                onTick(0);
                return;
            case 10:
            case 9:
                TextResources.unload(0);
                Preloader.setItems(new int[]{0, 22, 3, 4});
                return;
            case 1:
                // Only state 1 registers this canvas as the handler that receives the queued
                // opcodes through runLoadStep.
                Preloader.setHandler(this);
                Preloader.setItems(new int[]{14, 12, 13, 9, 1, 11, 10, 15, 0, 5, 2, 3, 4, 17});
                return;
            case 11:
                Preloader.setItems(new int[]{19, 16});
                return;
            case 3:
            case 2:
                textBuffer = null;
                altTextBuffer = null;
                Preloader.setItems(new int[]{22, 3, 4});
                return;
            case 12:
                textBuffer = null;
                altTextBuffer = TextResources.getString(8);
                ComponentTree.updateTitleBoxes();
                return;
            case 8:
                Preloader.setItems(new int[]{8, 6, 7, 20, 18, 21, 16});
                break;
            case 6:
                ComponentTree.loadById(24);
                return;
            case 4:
                // In upgraded mode, every entry into state 4 wipes progress, flags and score.
                if(isUpgraded()){
                    resetFlags();
                    clearFlags();
                }
                if(exitRequested){
                    ComponentTree.loadById(5);
                    return;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Runs when a state leaves the top of the stack; the next state tells some cases whether to
     * unload.
     */
    public final void onStateExit(int leftState, int nextState) {
        switch (leftState){
            case 6:
                ComponentTree.unload();
                return;
            case 10:
                ComponentTree.loadById(1);
                return;
            case 9:
                play(0, 0);
                ComponentTree.loadById(10);
                return;
            case 7:
                if(nextState != 7)
                    unloadAssets();
                return;
            case 2:
                ComponentTree.loadById(4);
                onPageChanged(false);
                return;
            case 3:
                ComponentTree.loadById(4);
                play(0, 0);
                return;
            case 4:
                resetGame();
                this.exitRequested = false;
                if(nextState != 9)
                    ComponentTree.unload();
                return;
            case 12:
                release();
                return;
            case 1:
                // Language -1 means no language has been chosen yet, so tree 31 with the language
                // menu from buildMenuScreen(false) is loaded instead of tree 1.
                if(TextResources.getLanguage() == -1)
                    ComponentTree.load(31, buildMenuScreen(false));
                else
                    ComponentTree.loadById(1);
                appTitle = null;
                if(Preloader.cancel()) {
                    recordState();
                    return;
                }
        }

    }
    /**
     * The game timers stop when state 7 is covered by another state and start again when it is
     * uncovered, so time on a pushed state such as 6 is not counted.
     */
    public final void onStateUncovered(int uncoveredState) {
        switch(uncoveredState){
            case 7:
                startTimers(); break;
        }
    }
    public final void onStateCovered(int coveredState) {
        switch(coveredState){
            case 7:
                stopTimers(); break;
        }
    }
    /**
     * Returns whether the opcode was handled. Opcodes not listed go to both loadGameStep and
     * loadCoreStep; the non-short-circuit | runs both calls even when the first returns true.
     */
    public final boolean runLoadStep(int opcode) {
        boolean handled = true;
        switch (opcode){
            case 18:
                // Registers the codes that onCodeEntered forwards to onCommand; the loop below
                // adds the nine codes "#72680" to "#72688".
                addCode("#7973");
                addCode("#7971");
                addCode("#9466");
                addCode("#9400");
                addCode("#7972");
                addCode("#7978");
                addCode("#7976");
                addCode("#7974");
                addCode("#7977");
                addCode("#7267");
                addCode("#6679");
                for(int i = 0; i < 9; i++)
                    addCode("#7268" + i);
                loadAssets();
                iconSheet = SpriteFrames.loadFrames("/characters.uspac", "/characters01.png,/characters02.png", null, 0, null);
                backdropSheet = SpriteFrames.loadFrames("/credits.uspac", "/credits.png", null, 0, null);
                hudSheet = SpriteFrames.loadFrames("/bubble.uspac", "/bubble.png", null, 0, null);
                tileSheet = SpriteFrames.loadFrames("/effect.uspac", "/effect.png", null, 0, null);
                transition = new Animation(tileSheet, 0, true);
                loadBallSheet();
                CannonAim.loadMarkers();
                // Dropping the old sheet before loading the new one lets its memory be reclaimed
                // during the load.
                ParticleSystem.spriteSheet = null;
                ParticleSystem.spriteSheet = SpriteFrames.loadFrames("/particles.uspac", "/particles.png", null, 0, null);
                // Loaded here only when missing; step 19 reloads the same sheet unconditionally.
                if(uiFrames == null){
                    uiFrames = SpriteFrames.loadFrames("/touch.uspac", "/toucharrows.png,/touch.png", null, 0, null);
                }
                break;
            case 13:
                // Each font id is registered with its resource before any GraphicalFont is built
                // from that id below.
                GraphicalFont.registerFont(new int[]{72},"/menufont");
                GraphicalFont.registerFont(new int[]{73},"/DIGITS");
                GraphicalFont.registerFont(new int[]{74},"/skfont");
                GraphicalFont.registerFont(new int[]{40},"/smallfont");
                setRenderer(new GraphicalFont(72));
                menuFont = new GraphicalFont(72);
                skFont = new GraphicalFont(74);
                grid = new GraphicalFont(73);
                smallFont = new GraphicalFont(40);
                break;
            case 2: {
                String[] sounds = {"/main.mid", "audio/midi", "", "audio/midi", "/win.mid", "audio/midi", "/lose.mid",
                        "audio/midi", "", "audio/x-wav", "/match.wav", "audio/x-wav", "/divebar.wav", "audio/x-wav",
                        "", "audio/x-wav", "", "audio/x-wav", "", "audio/x-wav", "", "audio/x-wav", "",
                        "audio/x-wav", "", "audio/x-wav", "", "audio/x-wav", "", "audio/midi", "", "audio/midi", "",
                        "audio/midi", "/blow.wav", "audio/x-wav", "/crack.wav", "audio/x-wav", "/whirlpool.wav",
                        "audio/x-wav", "/wormhole.wav", "audio/x-wav", "/powerup.wav", "audio/x-wav"};
                // entries are path/content-type pairs; an empty path leaves the slot unused
                int count = sounds.length / 2;
                // 44 entries form 22 slots, one per path and type pair; slot i / 2 holds the pair
                // at i, so "/win.mid" at index 4 is slot 2.
                players = new Player[count];
                // Every slot starts with a loop count of 1.
                loopCounts = new int[count];
                for(int i = 0; i < count; i++)
                    loopCounts[i] = 1;
                levels = new int[players.length];
                playing = new boolean[players.length];
                for(int i = 0; i < players.length; i++)
                    playing[i] = false;
                lock2 = new Object();
                for(int i = 0; i < sounds.length; i += 2){
                    if(sounds[i] != ""){
                        if(players[i / 2] == null)
                            load(sounds[i], sounds[i + 1], i / 2);
                    }
                }
                break;
            }
            case 15:
                // With only one language, language 0 is set and the menu is skipped.
                if(!hasMultipleLanguages())
                    TextResources.setLanguage(0);
                break;
            case 12:
                TextResources.loadLanguages();
                break;
            case 17:
                DataLoader.loadTables();
                break;
            case 16:
                break;
            case 11: {
                // A missing record leaves the defaults in place; secondaryEnabled is set whether
                // or not the record was present or readable.
                byte[] data = readRecord("b");
                if(data != null){
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    try {
                        try {
                            readOptions(in);
                        } finally {
                            in.close();
                        }
                    } catch(Exception e) {
                        // an unreadable record keeps the defaults
                    }
                }
                secondaryEnabled = true;
                break;
            }
            case 10: {
                // Same pattern for the state record "a"; primaryEnabled becomes true even when
                // nothing could be restored.
                byte[] data = readRecord("a");
                if(data != null){
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    try {
                        try {
                            readState(in);
                        } finally {
                            in.close();
                        }
                    } catch(Exception e) {
                        // an unreadable record keeps the defaults
                    }
                }
                primaryEnabled = true;
                break;
            }
            case 9:
                // Any value of this application property, even an empty one, sets upgraded; only
                // an absent property leaves it false.
                upgraded = ((MIDlet) BaseMidlet.instance).getAppProperty("UNITYDEMOMODE") != null;
                break;
            case 14:
                Image img = ResourceLoader.loadImage("/iplay.png");
                appTitle = img;
                if(menuFrames == null)
                    menuFrames = SpriteFrames.load("/menu.uspac", "/menu.png", null);
                titleBg = SpriteFrames.load("/menubg.uspac", "/menubackground.png", null);
                if(OptionMenu.sharedFrames == null){
                    OptionMenu.sharedFrames = SpriteFrames.loadFrames("/box.uspac", "/box.png,/boxmask.png", null, 0, null);
                }
                if(ribbonSheet == null){
                    ribbonSheet = SpriteFrames.loadFrames("/ribbon.uspac", "/ribbon.png", null, 0, null);
                }
                System.gc();
                loadSheet = SpriteFrames.load("/loading.uspac", "/loading.png", null);
                break;
            case 19:
                // Sets up 11 timer slots before the pages are loaded.
                GameTimer.allocate(11);
                this.loadPages();
                uiFrames = SpriteFrames.loadFrames("/touch.uspac", "/toucharrows.png,/touch.png", null, 0, null);
                break;
            case 21:
                // allocate or release a large scratch buffer
                if(rgbArray == null){
                    rgbArray = new int[320 * 320];
                }else
                    rgbArray = null;
                System.gc();
                break;
            case 20:
                // Uses the current level, so it depends on the level that readState restored or
                // resetFlags set.
                DataLoader.loadFrameTable(level);
                scanTypes();
                break;
            case 0:
                TextResources.loadTable(0,"/text_.utf8");
                break;
            case 3:
                TextResources.loadTable(1,"/text_.utf8");
                break;
            case 4:
                if(TextResources.getLanguage() != -1)
                    showMainMenu();
                break;
            case 6:
                TextResources.loadTable(2,"/text_.utf8");
                break;
            case 8:
                // The queue for state 8 starts by saving the primary record.
                this.savePrimary(-1);
                break;
            case 1:
                new Random();
                this.setActive(false);
                // "#3000" is handled in onCodeEntered itself, while "#6736" is forwarded to
                // onCommand.
                addCode("#3000");
                addCode("#6736");
                checkTargets();
                break;
            default:
                handled = loadGameStep(opcode) | loadCoreStep(opcode);
                break;
        }
        return handled;
    }
    public final long stallThreshold(){
        return 1500L;
    }
    /**
     * Installs ten default names with scores from 250000 down to 25000, where names[i] pairs with
     * thresholds[i]. It then empties the title, resets progress, flags and score, and saves the
     * primary record with key -1.
     */
    protected final void checkTargets(){
        char[][] values = new char[][]{
                new char[]{'A','C','E'},
                new char[]{'R','E','X'},
                new char[]{'N','O','V','A'},
                new char[]{'J','A','X'},
                new char[]{'L','U','N','A'},
                new char[]{'Z','E','D'},
                new char[]{'K','I','T'},
                new char[]{'R','O','X','Y'},
                new char[]{'D','A','X'},
                new char[]{'S','K','Y','E'},
        };
        this.values = values;
        // The threshold count must equal the name count, or writeState will index past values.
        this.setThresholds(new int[]{250000,200000,170000,150000,120000,100000,80000,50000,30000,25000});
        char[] newVector = new char[0];
        titleText = newVector;
        int key = -1;
        this.resetFlags();
        this.clearFlags();
        this.savePrimary(key);
    }
    /**
     * Clears the 15 flags and the score, which resetFlags leaves alone; both are called together
     * where a full reset is needed.
     */
    private void clearFlags(){
        for(int i = 0; i < flagsBool.length; i++){
            flagsBool[i] = false;
        }
        score=0;
    }
    /**
     * Routes a touch by top state; touches in loading states are ignored.
     */
    public final void onTouch(int x, int y, short touchType){
        switch(peek()){
            case 12:
                onPointer(x, y, touchType);
                break;
            case 13:
                onIntroTouch(touchType);
                break;
            case 4:
            case 6:
                handleMenuPointer(x, y, touchType);
                break;
            case 7:
                handlePointer(x, y, touchType);
                break;
        }
    }
    /**
     * A stall is handled with the same hide and show notifications as a normal canvas hide and
     * show.
     */
    public final void pauseForStall(){
        hideNotify();
    }
    public final void resumeAfterStall(){
        showNotify();
    }
    /**
     * Zeroes the three level values, slots and counters, sets writeIndex to -1 rather than 0, and
     * sets done to false; score and flagsBool are left unchanged.
     */
    public final void resetFlags(){
        level = bestLevel = levelProgress = 0;
        for(int i = 0; i < slotUsed.length; i++)
            slotUsed[i] = false;
        for(int i = 0; i < counters.length; i++)
            counters[i] = 0;
        writeIndex = -1;
        done = false;
    }

    protected final GraphicalFont getGrid() {
        return grid;
    }

    protected final GraphicalFont getMenuFont() {
        return menuFont;
    }

    protected final GraphicalFont getSkFont() {
        return skFont;
    }

    protected final GraphicalFont getSmallFont() {
        return smallFont;
    }

    /**
     * Returns titleText, the array that writeState stores first and readState restores.
     */
    protected final char[] updateSelection() {
        return titleText;
    }

    protected final void setText(char[] text) {
        this.titleText = text;
    }

    public final SpriteFrames scrollBarFrames() {
        return menuFrames;
    }

    protected final SpriteFrames setupSlots() {
        return titleBg;
    }

    protected final void setSheet(SpriteFrames value) {
        value = null;
        titleBg = value;
    }

    /**
     * The unchecked cast to T lets a checked exception leave without being declared. The method
     * always throws; its return type only lets callers write "throw sneakyThrow(e)" so the
     * compiler sees that the branch ends.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
