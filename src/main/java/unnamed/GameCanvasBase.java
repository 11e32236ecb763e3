package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvasBase extends BaseCanvas
{
    private int frameCount; 
    private long lastFrameTime;

    private long lastTickTime = 0;
    
    private char[][] texts = new char[3][];
     
    private int pendingCode = -1;
    private int maxCodeLength = 0;
            
    StringBuffer inputBuffer;
    private Vector codes = new Vector();
        
    private GraphicalFont renderer;
        
    public GameCanvasBase()
    {
        initKeyState();
        pointerLock = new Object();

        // The game is driven by touch input, so the device must report
        // pointer presses and pointer motion.
        if(! hasPointerEvents())
        {
            throw new RuntimeException("!hasPointerEvents");
        }       

        if(! hasPointerMotionEvents())
        {
            throw new RuntimeException("!hasPointerMotionEvents");
        }
        
        // Each code's position in the codes list is its identity: index 0 toggles the frame-rate
        // line, index 2 toggles the memory lines, and any other index is passed to onCodeEntered,
        // so the order of these three calls matters.
        addCode("#7377");
        addCode("#3767");
        addCode("#2006");

        running = true;
    }
        
    public final void addCode(String code)
    {
        codes.addElement(code);
        // maxCodeLength caps how many characters onKeyEvent buffers before it gives up on a code.
        maxCodeLength = Math.max(code.length(), maxCodeLength);
    }

    /**
    * Operation to perform when specific code is entered using keyboard.
    */
    public abstract void onCodeEntered(String code);

    /**
     * Only a '#' starts a code. After that, digits and '*' are appended and any other key discards
     * the buffer. A digit that would push the buffer past the longest code also discards it, but
     * '#' and '*' are still appended.
     */
    final void onKeyEvent(int keyCode)
    {
        switch(keyCode)
        {
            case '#':
                // A second '#' restarts entry, so a code can be retyped without first clearing the
                // buffer.
                inputBuffer = new StringBuffer();
            break;
        }
        
        if(inputBuffer != null)
        {
            switch(keyCode)
            {
                case '#':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '*':
                    if((inputBuffer.length() >= maxCodeLength) && ((keyCode >= 48) && (keyCode <= 57)))
                    {
                        inputBuffer = null;
                    }
                    else
                    {
                        inputBuffer.append((char)keyCode);

                        int i = 0;
                        // A match is only recorded here. The run loop acts on pendingCode on its
                        // own thread, so the game never sees a code mid-frame.
                        if((i = codes.indexOf(inputBuffer.toString())) != -1)
                        {
                            inputBuffer = null;
                            pendingCode = i;
                        }
                    }
                return;
                    
            default:
                inputBuffer = null;
            }
        }
    }

    /**
     * Renders the entire screen. */
    public final synchronized void paint(Graphics g)
    {
        // Delegate to the game.
        this.drawScene(g);

        // Paint special texts.
        if((texts[0] != null || texts[2] != null) && renderer != null)
        {
            // The clip is reset because drawScene may have left a narrower clip that would cut off
            // the overlay.
            g.setClip(0, 0, width, height);

            // Each overlay line takes one font height plus a 1-pixel gap. With a 10-pixel font,
            // the lines start at y = 0, 11 and 22.
            int fontHeight = renderer.getHeight() + 1;
            int y = 0;

            // An empty slot still advances the y offset, so each text always sits on its own row.
            for(int i = 0; i < 3; )
            {
                char[] text = texts[i++];

                if(text != null)
                {
                    int strWidth = renderer.charsWidth(text, 0, text.length);

                    g.setColor(0xff00ff);
                    g.fillRect(0, y, strWidth, fontHeight);
                    g.setColor(0);

                    renderer.drawChars(g, text, 0, text.length, 0, y, 
                        Graphics.TOP | Graphics.LEFT);
                }

                y += fontHeight;
            }            
        }        
    }
    
    /**
    * Paints the scene for the current frame.
    * <p>Called from {@link #paint(Graphics)}.
    */
    public abstract void drawScene(Graphics g);

    /**
     * Main game loop.
     */
    public final void run()
    {
        initKeyState();
        
        lastFrameTime = PauseDetector.getElapsedTime();
        
        long sofar = PauseDetector.getElapsedTime();
        int fps = 0;

        while (running)
        {
            long now;

            // A gap of more than 3 seconds since the last tick is treated as a suspension: the
            // lost time is reported through shiftTimers, and the canvas is hidden and shown again. A host
            // pause is reported below, where it is waited out, which also moves lastTickTime on.
            if (( (now = PauseDetector.getElapsedTime()) - lastTickTime) > 3000L)
            {
                shiftTimers(lastTickTime, now - lastTickTime);
                hideNotify();
                showNotify();
            }
            
            lastTickTime = now;
            
            if(pendingCode != -1)
            {
                if(pendingCode == 0)
                {
                    texts[0] = (texts[0] == null ? "N/A".toCharArray() : null);
                }
                else if(pendingCode == 2)
                {
                    // Slots 1 and 2 are switched on and off together. Their contents are replaced
                    // every frame with free and total memory.
                    texts[2] = texts[1] = (texts[2] == null ? "N/A".toCharArray() : null);
                }
                else
                {
                    onCodeEntered((String)codes.elementAt(pendingCode));
                }
                pendingCode = -1;
            }
            
            synchronized(keyLock)
            {
                // The previous key state is saved before aging. Values 3 and 7 are cleared to 0
                // and any other nonzero value gains bit 4, so each edge is seen for exactly one
                // frame.
                System.arraycopy(keyState, 0, prevKeyState, 0, 23);

			    for(int i = 0; i < 23; ++i)
			    {
				    if(keyState[i] == 7 || keyState[i] == 3)
				    {
					    keyState[i] = 0;
				    }
				    else
				    {
					    if(keyState[i] != 0)
					    {
						    keyState[i] |= 4;
					    }
				    }
			    }
			}
			
            int size;
            int j;

			synchronized(pointerLock)
            {
                size = this.eventCount;
                // The pointer events are copied and the shared count reset under pointerLock, so new
                // events can arrive while this copy is being handled.
                System.arraycopy(this.eventBuffer, 0, this.spareBuffer, 0, this.eventCount);
                this.eventCount = 0;
                
                j = 0;
            } 

            while(j < size)
            {
                // Each pointer event takes three ints in the buffer, so size must be a multiple of
                // 3.
                handlePointerEvent(spareBuffer[j++], spareBuffer[j++], spareBuffer[j++]); 
            }
            
            updateFrameSynchronized(50);
            
            this.repaint();
            this.serviceRepaints();
            
            fps++;
            frameCount++;

            synchronized(lock)
            {
                // State 1 releases held keys, runs onPause and then blocks on lock until another thread
                // notifies it. State 3 does the same work without waiting and returns to state 0.
                if(state == 1)
                {
                    releaseHeldKeys();

                    state = 2;
                    onPause();

                    try
                    {
                        lock.wait();
                    }
                    catch(Exception e)
                    {}

                    shiftTimers(startTime, (lastTickTime = PauseDetector.getElapsedTime()) - startTime);
                    startTime = -1L;
                    resumeSounds();
                }
                else
                    if(state == 3)
                    {
                        releaseHeldKeys();
                        onPause();
                        shiftTimers(startTime, PauseDetector.getElapsedTime() - startTime);
                        startTime = -1L;
                        resumeSounds();
                        state = 0;
                    }
            }
            
            boolean firstPass = true;
            long n;
            
            while(true)
            {
                // The target frame is 50 ms. If 30 ms have passed since the last frame, the loop
                // sleeps about 20 ms.
                int maxFrameTime = (int)(50 - ((n = PauseDetector.getElapsedTime()) - lastFrameTime));

                // Always yield at least once per frame.
                if(firstPass)
                {
                    maxFrameTime = Math.max(1, maxFrameTime);
                    firstPass = false;
                }

                if(maxFrameTime <= 0)
                {
                    break;
                }

                try
                {
                    Thread.sleep(maxFrameTime);
                }
                catch(Exception e)
                {
                }
            }

            lastFrameTime = n;

            char[][] texts = this.texts;

            // The fps counter is published and reset once per second, but only shown while the
            // frame-rate overlay is on.
            if(lastFrameTime - sofar > 1000L)
            {
                sofar = lastFrameTime;

                if(texts[0] != null)
                {
                    texts[0] = Integer.toString(fps).toCharArray();
                }
                
                fps = 0;
            }

            if(texts[2] != null)
            {
                texts[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                texts[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
            }
        }
        
        // cleanup runs before notifyDestroyed, so the game releases its resources before the
        // MIDlet ends.
        cleanup();
        
        if(BaseMidlet.instance != null)
        {
            ((MIDlet)BaseMidlet.instance).notifyDestroyed();
        }
    }

    /**
     * Synchronized on this, like paint, so updateFrame never runs during a paint.
     */
    private synchronized void updateFrameSynchronized(int tick)
    {
        this.updateFrame(tick);
    }
    
    /**
    * Advances the game by one frame. Called from the main loop with the
    * target frame time.
    */
    public abstract void updateFrame(int tick);

    public final void setRenderer(GraphicalFont renderer)
    {
        this.renderer = renderer;
    }
}
