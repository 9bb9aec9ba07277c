/*
 * Converts message text to and from URL-encoded Shift_JIS. Both methods give back their input
 * unchanged if the charset is missing, and decoding also does so on a malformed percent escape.
 */
package ValroVel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/*
 * 通信文字列のURLエンコード・デコード (Shift_JIS、チャットはENC=SJIS)
 */
public class BsOnlineUtil {
	private static final String ENC = "Shift_JIS";

	// 文字バッファから作られた文字列は最初の'\0'までを送る
	public static String urlEncode(String str) {
		int end = str.indexOf('\0');
		if(end >= 0) {
			str = str.substring(0, end);
		}
		try {
			return URLEncoder.encode(str, ENC);
		}
		catch(UnsupportedEncodingException e) {
			return str;
		}
	}

	// 不正な%表記はそのまま返す
	public static String urlDecode(String str) {
		try {
			return URLDecoder.decode(str, ENC);
		}
		catch(UnsupportedEncodingException | IllegalArgumentException e) {
			return str;
		}
	}
}
