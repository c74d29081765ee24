/**
 * Holds shared key codes, among them four directions and cancel, and the 128 by 160 screen size.
 */
public class CONST 
{
    static int KVALID = -6;
    static int KVALID2 = 53;
    static int KVALID3 = -5;
	
	static int KUP = -1;
	static int KDOWN = -2;
	static int KLEFT = -3;
	static int KRIGHT = -4;
	static int KCANCEL = -7;
	
	static int SCREEN_WIDTH=128;
	static int SCREEN_HEIGHT=160;
}
