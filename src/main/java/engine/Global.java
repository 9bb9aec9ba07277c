/*
 * Shared int constants for the engine: bit-flag action codes, tile and wall sizes, a skip offset,
 * and game state numbers 0 to 22.
 */
package engine;

public class Global
{
	/**
	 * Action codes are single bits, so several can be OR'd into one int and tested with a mask.
	 */
	public static final int ANKAN = 1024;
	public static final int CANCEL = 32768;
	public static final int CHI = 1;
	/**
	 * 100 is not a single bit (64+32+4), unlike the action codes around it.
	 */
	public static final int INVERSE = 100;
	/**
	 * 1792 = ANKAN 1024 | TKAN 512 | SKAN 256, so masking with KAN matches any of the three kan
	 * bits.
	 */
	public static final int KAN = 1792;
	public static final int MAXPAI = 136;
	public static final int MAX_YAMA = 122;
	/**
	 * 768 = TKAN 512 | SKAN 256, so it covers those two kan bits but not ANKAN.
	 */
	public static final int MINKAN = 768;
	public static final int NAGASI = 131072;
	public static final int NINE = 262144;
	public static final int PON = 16;
	public static final int RICHI = 65536;
	public static final int RON = 4096;
	public static final int SIMPLE_RON = 524288;
	public static final int SKAN = 256;
	/**
	 * Same 500 offset that Hand strips from tile values.
	 */
	public static final int SKIP = 500;
	/**
	 * State codes are plain distinct numbers, not bits; OR-ing them would collide, as STATE_NORMAL
	 * 1 | STATE_DISCARD 2 gives STATE_HANDOVER 3.
	 */
	public static final int STATE_CONFIG = 18;
	public static final int STATE_DISCARD = 2;
	public static final int STATE_HANDOVER = 3;
	public static final int STATE_NORMAL = 1;
	public static final int STATE_PREPARE = 0;
	public static final int STATE_QUERYNAKI = 7;
	public static final int STATE_QUERYNAKI_0 = 8;
	public static final int STATE_QUERYNAKI_NEXT = 10;
	public static final int STATE_QUERYNAKI_OK = 11;
	public static final int STATE_QUERYNAKI_USER = 9;
	public static final int STATE_QUERY_CHANKAN = 13;
	public static final int STATE_QUERY_CHANKAN_0 = 12;
	public static final int STATE_QUERY_CHANKAN_NEXT = 16;
	public static final int STATE_QUERY_CHANKAN_OK = 15;
	public static final int STATE_QUERY_CHANKAN_USER = 14;
	public static final int STATE_QUERY_NINE = 19;
	public static final int STATE_QUERY_NINE_NEXT = 20;
	public static final int STATE_QUERY_NINE_OK = 22;
	public static final int STATE_QUERY_NINE_USER = 21;
	public static final int STATE_TUMO_KAN = 4;
	public static final int STATE_TUMO_KAN_DONE = 17;
	public static final int STATE_TUMO_KAN_MULTI = 6;
	public static final int STATE_TUMO_KAN_SINGLE = 5;
	public static final int TENPAI = 16384;
	public static final int TKAN = 512;
	public static final int TUMO = 8192;
	/**
	 * 528 = TKAN 512 | PON 16.
	 */
	public static final int UPR_NAKI = 528;
}
