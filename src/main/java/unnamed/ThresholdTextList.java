/*
 * Keeps a ranked table of text entries and their scores in two parallel arrays, inserts a new
 * score at its ranked position, then saves.
 */
package unnamed;

public abstract class ThresholdTextList extends BaseScreen
{
    public int[] thresholds;
    public char[][] values;
    public int currentIndex;
    public int writeIndex;
    
    protected final void addHighScore(char[] text, int value)
    {
        int i = -1;

        if(text == null || text.length == 0)
        {
            text = "DEFAULT".toCharArray();
        }

        int temp = value;
        char[] temp2 = text;

        int[] limits = this.thresholds;
        char[][] texts = this.values;

        int index;
        for(index = 0; index < limits.length; index++)
        {
            // i is the first slot whose score is at most value, or -1 when value is below every
            // slot.
            if(temp >= limits[index])
            {
                i = index;
                break;
            }
        }

        int result;
        if(i == -1)
        {
            this.writeIndex = i;
            result = i;
        }
        else
        {
            int j;

            // If no entry has been written yet, the last slot is overwritten; otherwise the slot
            // at writeIndex is reused.
            if((j = this.writeIndex) == -1)
            {
                j = texts.length - 1;
            }

            texts[j] = temp2;
            limits[j] = temp;

            // Example: with scores {100, 80, 50}, value 90 and writeIndex -1, i is 1 and slot 2
            // becomes 90. One swap then gives {100, 90, 80}, and 50 is gone.
            if(j > i)
            {
                // Move the new entry up to its sorted position.
                for(int n = j; n > i; n--)
                {
                    char[] tmp = texts[n];
                    texts[n] = texts[(n - 1)];
                    texts[(n - 1)] = tmp;

                    index = limits[n];
                    limits[n] = limits[(n - 1)];
                    limits[(n - 1)] = index;
                }

                this.writeIndex = i;
                result = i;
            }
            else
            {
                result = j;
            }
        }

        this.currentIndex = result;
        if(this.currentIndex != -1)
        {
            this.savePrimary(-1);
        }
    }
    
    /**
     * The array is kept by reference, and addHighScore reorders it in place.
     */
    public final void setThresholds(int[] ranges)
    {
        this.thresholds = ranges;              
        this.currentIndex = -1;
    }
}
