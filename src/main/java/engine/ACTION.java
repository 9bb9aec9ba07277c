/*
 * Holds one game action as plain integers: a type, a seat and five detail values, with helpers
 * that zero them or copy them field by field from another action.
 */
package engine;

public class ACTION 
{
    public int state;	// 动作类型
    public int player;	// 玩家坐位
    public int n1;		// 详细动作说明
    public int n2;
    public int n3;
    public int n4;
    public int n5;

    public ACTION()
    {
    }
	
    public ACTION(ACTION action)
    {
        copy(action);
    }
    
    public final void clear()
    {
        state = 0;
        player = 0;
        n1 = n2 = n3 = n4 = n5 = 0;
    }
    
    /**
     * Copies all seven fields; action must not be null.
     */
    public final void copy(ACTION action)
    {
        state = action.state;
        player = action.player;
        n1 = action.n1;
        n2 = action.n2;
        n3 = action.n3;
        n4 = action.n4;
        n5 = action.n5;
    }
};
