/*
 * Holds an upgrade name, level and flag. The result of isUpgraded equals the upgraded field, since
 * flag is always true once that check passes.
 */
package unnamed;

public abstract class UpgradableBase extends TextScreenData
{
    public char[] upgradeName;
    public int upgradeLevel;
    public boolean upgraded;
 
    public final boolean isUpgraded()
    {
        if(!upgraded)
        {
            return false;
        }

        String tag = "bce_isUpgraded";
        int length = tag.length();
        boolean flag = true;
        
        return flag;
    }
}
