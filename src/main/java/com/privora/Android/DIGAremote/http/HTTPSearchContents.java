/*
 * Requests ten content entries starting at a given index from the list CGI at the stored address
 * over plain HTTP, and parses the CRLF-separated reply into string arrays. getHTTPContents posts
 * through the inherited postHTTPClienttoTarget and then fills the shared fields _strError,
 * _strTotalNum and _arrayContent. getTotalNumber and the getters read those fields afterwards.
 * Each call resets them first, so callers must read one page's results before requesting the next.
 */
package com.privora.Android.DIGAremote.http;

import com.zennolor.avc.diga.digaplayer.Log;

import java.util.ArrayList;
import java.util.Scanner;

public class HTTPSearchContents extends HTTPTranceport{

	//ログ出力用タグ
	private static final String TAG = "HTTPSearchContents";
    
    //ローカルログ有効無効
    private static boolean testLog_out_flg = false;
    //ローカルログ
    private static void testLog(String strLog){
        // Static and false as declared, so these messages are dropped unless the flag is switched
        // on in code.
        if(testLog_out_flg){
            Log.v(TAG, strLog);
        }
    }	

	//コンテンツ取得対象のIPアドレス
	private String _strIP	= null;
	//コンテンツ総数
	public String _strTotalNum	= null;
	//コンテンツ取得のエラー
	public String _strError		= null;
	//コンテンツの情報
	public ArrayList<String[]> _arrayContent;

	//コンストラクタ
	public HTTPSearchContents(String strIP){
		_strIP	= strIP;
		// The list is created once and later cleared rather than replaced, so a reference taken
		// from get_arrayContent shows each new page.
		_arrayContent	= new ArrayList<String[]>();
	}
	//コンテンツ数返却
	public int getTotalNumber(){
		// Valid only after a getHTTPContents call reached the third reply line; otherwise
		// _strTotalNum is null and Integer.valueOf throws NumberFormatException.
		return Integer.valueOf(_strTotalNum);
	}

	/**
	* @brief コンテンツの取得
	* @retval int <0:エラー, それ以外:取得したコンテンツ数>
	*/
	public int getHTTPContents(int nStart) {
		
		// Reset before the request so a failed or short reply leaves null here instead of values
		// from the previous page.
		_strTotalNum = null;
		_strError	= null;

		//クリア
		if (!_arrayContent.isEmpty()) {
			_arrayContent.clear();
		}
		
		//取得条件を設定
		String strBody = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cDRIVE=1"+
						  "&cSTARTINDEX=" + Integer.toString(nStart) +
						  "&cCOUNT=" + Integer.toString(10) +
						  "&cSORTTYPE=5&cLISTTYPE=0&SID=100&cSCENE=1";
		
		//ストリーム取得
		testLog("getHTTPContents(): TEST_DEVELOPER_MOD : Call postHTTPClienttoTarget(" +_strIP  +", [/WAN/ttl_list_ex.cgi], body)" );
		// A null result means the request threw; the method then returns 0 with _strError still
		// null.
		String  inStream = postHTTPClienttoTarget(false, _strIP, "/WAN/ttl_list_ex.cgi", strBody);

	
		int nCount = 0;
		if(inStream != null)
		{
			String [] stream = inStream.split("\r\n");
			//分解
			for(int i = 0; i < stream.length;++i)
			{
				//data[0]:status code
				if(i == 0){
					String [] data = stream[i].split(",");
					_strError = data[0];
					// A no-content status stops parsing with 0, a starting status with -1 and any
					// unrecognised status with -2; only the normal status goes on to read further
					// lines.
					if (_strError.equals(HTTPMacro.CGI_ERROR_CODE_NOTHING)) {
						return nCount;
					}
					else if (_strError.equals(HTTPMacro.CGI_ERROR_CODE_STARTING)) {
						return -1;
					}
					else if (_strError.equals(HTTPMacro.CGI_ERROR_CODE_NORMAL)) {
						nCount = 0;
					}
					else {
						return -2;
					}
				}
				//data[1]:total numbers
				else if(i == 2){
					String [] data = stream[i].split(",");
					_strTotalNum	= data[1];
				}
				//content
				else if(i > 2){
					Scanner scan = new Scanner(stream[i]);
					scan.useDelimiter(",");			//使用する区切り文字を指定
					String [] data_tmp = new String[HTTPMacro.CONTENTS_KEY_MAX];	//一時保管用配列
					// c counts the raw comma-separated fields of the line; j is the slot in
					// data_tmp being filled.
					int c = 0, j = 0;
					boolean first_data_flg = true;

					// バックスラッシュでエスケープされたカンマを連結しながらフィールドを読み取る
					while(scan.hasNext() && j < HTTPMacro.CONTENTS_KEY_MAX){//次のトークンが存在する間ループ
						String token = scan.next();
						int len = token.length();
						// A token not ending in a backslash closes the current field; an empty
						// token from two adjacent commas counts as an empty field.
						if( len == 0 || token.charAt(len - 1) != 0x5C ){	//0x5C：バックスラッシュ"\"
							if(first_data_flg){
								data_tmp[j] = token;
							} else{
								data_tmp[j] = data_tmp[j].concat(token);
							}
							
							// j advances only when raw field c is listed in CONTENTS_BASE_INDEX;
							// an unlisted field stays in slot j and is overwritten by the next
							// one, so each slot keeps the listed field that ended there.
							if ((c == HTTPMacro.CONTENTS_BASE_INDEX[0])
									|| (c == HTTPMacro.CONTENTS_BASE_INDEX[1])
									|| (c == HTTPMacro.CONTENTS_BASE_INDEX[2])
									|| (c == HTTPMacro.CONTENTS_BASE_INDEX[3])
									|| (c == HTTPMacro.CONTENTS_BASE_INDEX[4])
									|| (c == HTTPMacro.CONTENTS_BASE_INDEX[5])
									|| (c == HTTPMacro.CONTENTS_BASE_INDEX[6])
									|| (c == HTTPMacro.CONTENTS_BASE_INDEX[7])
									|| (c == HTTPMacro.CONTENTS_BASE_INDEX[8])
									|| (c == HTTPMacro.CONTENTS_BASE_INDEX[9])
									|| (c == HTTPMacro.CONTENTS_BASE_INDEX[10])) {
									j++;
								}
							
							first_data_flg = true;
							c += 1;
						} else {
							// A trailing backslash escapes the comma the Scanner split on: the
							// backslash is dropped, a comma is put back, and the next token is
							// appended to the same slot, e.g. tokens ab\ and cd give ab,cd, and a
							// lone \ gives a single comma.
							if(first_data_flg){
								if(len>1) {
									data_tmp[j] = token.substring(0,len-1);
									data_tmp[j] = data_tmp[j].concat(",");
								} else {
									data_tmp[j] = ",";
								}
								
							} else{
								if(len>1) {
									data_tmp[j] = data_tmp[j].concat(token.substring(0,len-1));
								}
								data_tmp[j] = data_tmp[j].concat(",");
							}
							first_data_flg = false;
						}
					}
					
					//"01"は有効なコンテンツ
					if(data_tmp[0].equals("01"))
					{
						//userFriendlyNameの" を取り除く
						int filename_beg_position = 0;
						int filename_end_position = 0;
						// Slot 5 holds a quoted name; the text between the first quote and the
						// next quote after index 0 is kept, so "Movie" becomes Movie, and an
						// unquoted value is left as it is.
						filename_beg_position = data_tmp[5].indexOf("\"");
						filename_end_position = data_tmp[5].indexOf("\"",1);
						if(filename_beg_position >= 0 && filename_end_position > filename_beg_position)
						{
							data_tmp[5] = data_tmp[5].substring(filename_beg_position+1, filename_end_position);
						} 
						
						int tmp_filename_position = 0;
						tmp_filename_position = filename_beg_position;
						while(true)
						{		
							tmp_filename_position = data_tmp[5].indexOf("\\",tmp_filename_position);
							if(tmp_filename_position<0||tmp_filename_position < filename_beg_position)
							{
								break;
							}
							else
							{
								data_tmp[5] = data_tmp[5].substring(0,tmp_filename_position) + "\\" + data_tmp[5].substring(tmp_filename_position + 1);
								tmp_filename_position ++;
							}
						}											
						// data_tmp is allocated anew for each line, so every stored row is its own
						// array of CONTENTS_KEY_MAX slots, with unfilled slots left null.
						_arrayContent.add(data_tmp);
						nCount++;
					}
				}
			}
		}
		
		// This counts only stored "01" rows, not lines read; _strTotalNum holds the total the
		// reply reports.
		return nCount;
	}

	//ゲッター、セッター一覧	
	public String get_strIP() {
		return _strIP;
	}
	public void set_strIP(String _strIP) {
		this._strIP = _strIP;
	}
	public String get_strTotalNum() {
		return _strTotalNum;
	}
	public void set_strTotalNum(String _strTotalNum) {
		this._strTotalNum = _strTotalNum;
	}
	public String get_strError() {
		return _strError;
	}
	public void set_strError(String _strError) {
		this._strError = _strError;
	}
	public ArrayList<String[]> get_arrayContent() {
		return _arrayContent;
	}
	public void set_arrayContent(ArrayList<String[]> _arrayContent) {
		this._arrayContent = _arrayContent;
	}
	
}
