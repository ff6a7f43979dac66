/*
 * Keeps nine channel lists in memory, slot 0 for all channels and slots 1 to 8 for favorites, and
 * moves them between the server, a file store and the caller. refreshChannelList fills a slot from
 * the browser's tuner containers, and storeChannelList sets a slot from the caller and saves it.
 * The load and store methods copy slots to and from files named AllChannel and Fav1 to Fav8
 * through ChannelListFileHelper. refreshChannelList and getChannelList also set currentList, which
 * the instance getNameForChannelId searches, so a list must be selected before names are looked
 * up.
 */
package com.zennolor.avc.diga.digaplayer;

import android.content.Context;

import java.util.ArrayList;

public class ChannelListData {
	
	/**
	 * Source of tuner container addresses and channel lists, used only by refreshChannelList.
	 */
	private BrowserAndParser browser = null;
	/** チャンネルリスト(All Channel) */
	ArrayList<TunerChannelObject> tunerListAllChannel = null;
	/** チャンネルリスト(1) */
	ArrayList<TunerChannelObject> tunerList1 = null;
	/** チャンネルリスト(2) */
	ArrayList<TunerChannelObject> tunerList2 = null;
	/** チャンネルリスト(3) */
	ArrayList<TunerChannelObject> tunerList3 = null;
	/** チャンネルリスト(4) */
	ArrayList<TunerChannelObject> tunerList4 = null;
	/** チャンネルリスト(5) */
	ArrayList<TunerChannelObject> tunerList5 = null;
	/** チャンネルリスト(6) */
	ArrayList<TunerChannelObject> tunerList6 = null;
	/** チャンネルリスト(7) */
	ArrayList<TunerChannelObject> tunerList7 = null;
	/** チャンネルリスト(8) */
	ArrayList<TunerChannelObject> tunerList8 = null;
	/** 空のチャンネルリスト */
	ArrayList<TunerChannelObject> nullList = null;
	/** 現在チャンネルリスト */
	ArrayList<TunerChannelObject> currentList = null;
	
	private static final String TAG = "ChannelListData";
	
	/**
	 * コンストラクタ
	 * 
	 * @params[BrowserAndParser] browser
	 * @params[Context] ctx
	 */
	public ChannelListData(BrowserAndParser browser, Context ctx)
	{
		// All slots and currentList start null, so getChannelList returns null until a slot is
		// refreshed, stored or loaded.
		this.browser = browser;
		this.ctx = ctx;
		this.tunerListAllChannel = null;
		this.tunerList1 = null;
		this.tunerList2 = null;
		this.tunerList3 = null;
		this.tunerList4 = null;
		this.tunerList5 = null;
		this.tunerList6 = null;
		this.tunerList7 = null;
		this.tunerList8 = null;
		this.nullList = null;
		this.currentList = null;
	}
	
	/**
	 * Context passed to ChannelListFileHelper for every load, save and delete; it is set once in
	 * the constructor.
	 */
	private Context ctx;
	
	/** 
	 * チャンネルリスト取得.
	 * 
	 * @param なし
	 * @return[ArrayList<TunerChannelObject>] ArrayList<TunerChannelObject> チャンネルリスト
	 */
	public ArrayList<TunerChannelObject> checkChannelList() {
		// Returns slot 0 without touching currentList, unlike getChannelList(0).
		return this.tunerListAllChannel;
		
	}
	
	/** 
	 * チャンネルリスト取得.
	 * 
	 * Serverより取得し設定する。
	 * 
	 * @params[int] index　インデックス
	 *  All=0,
	 *  Fav1=1,
	 *  Fav2=2,
	 *  Fav3=3,
	 *  Fav4=4,
	 *  Fav5=5,
	 *  Fav6=6,
	 *  Fav7=7,
	 *  Fav8=8,
	 *  
	 * @return[ArrayList<TunerChannelObject>] ArrayList<TunerChannelObject> 空のチャンネルリスト
	 */
	public ArrayList<TunerChannelObject> refreshChannelList(int index ) {
		// 選択リアルタイムチャネルリストのContainer URL
		String selectedTuner = null;
		// Container addresses are indexed like the slots, so index must be below the list size or
		// get throws IndexOutOfBoundsException; a null list leaves every slot and currentList
		// unchanged.
		ArrayList<String> selectedTunerList = browser.getTunerCategoryContainers();
		if ( selectedTunerList != null ) {
			selectedTuner =  selectedTunerList.get(index);
			/* チャンネルリスト取得 */
			currentList =  browser.getTunerList(selectedTuner);
			// currentList is already set before the switch, so an index above 8 that still has a
			// container changes currentList but fills no slot.
			switch(index){
			// All Channel
			case 0:
				tunerListAllChannel = currentList;
				break;
			// #1
			case 1:
				tunerList1 = currentList;
				break;
			// #2
			case 2:
				tunerList2 = currentList;
				break;
			// #3
			case 3:
				tunerList3 = currentList;
				break;
			// #4
			case 4:
				tunerList4 = currentList;
				break;

			// #5
			case 5:
				tunerList5 = currentList;
				break;
			// #6
			case 6:
				tunerList6 = currentList;
				break;
			// #7
			case 7:
				tunerList7 = currentList;
				break;
			// #8
			case 8:
				tunerList8 = currentList;
				break;


			default:
				break;
		}
		}
		// Returns nullList rather than the fetched list; callers read the fresh list through
		// getChannelList or currentList.
		return nullList;
		
	}
	
	/** 
	 * チャンネルリスト保存.
	 * 
	 * @params[int] index　 インデックス
	 * All=0,
	 * Fav1=1,
	 * Fav2=2,
	 * Fav3=3,
	 * Fav4=4,
	 * Fav5=5,
	 * Fav6=6,
	 * Fav7=7,
	 * Fav8=8,
	 * @params[ArrayList<TunerChannelObject>] channelList  チャンネルリスト
	 * @return 無し
	 */
	public void storeChannelList(int index, ArrayList<TunerChannelObject> channelList ) {
		
		// The slot takes the caller's list reference, not a copy, so later changes to that list
		// show up in the slot and in what gets saved.
		switch(index){
		// All Channel
		case 0:
			this.tunerListAllChannel = channelList;
			break;
		// #1
		case 1:
			this.tunerList1 = channelList;
			break;
		// #2
		case 2:
			this.tunerList2 = channelList;
			break;
		// #3
		case 3:
			this.tunerList3 = channelList;
			break;
		// #4
		case 4:
			this.tunerList4 = channelList;
			break;

		// #5
		case 5:
			this.tunerList5 = channelList;
			break;
		// #6
		case 6:
			this.tunerList6 = channelList;
			break;
		// #7
		case 7:
			this.tunerList7 = channelList;
			break;
		// #8
		case 8:
			this.tunerList8 = channelList;
			break;


		default:
			break;
	}
		// Saving and then selecting keeps the file and currentList in step with the slot; for an
		// index outside 0 to 8 nothing is saved and currentList becomes nullList.
		storeToNVM(index);
		getChannelList(index);
		
	}
	
	/** 
	 * チャンネルリスト取得.
	 * 
	 * @params[int] index　 インデックス
	 * 
	 * @return[ArrayList<TunerChannelObject>] ArrayList<TunerChannelObject> 指定したインデックスのチャンネルリスト
	 */
	public ArrayList<TunerChannelObject> getChannelList(int index) {
		// Selecting a slot also makes it currentList, which the instance getNameForChannelId then
		// searches: getChannelList(2) followed by getNameForChannelId(id) looks only in favorite
		// list 2.
		switch(index){
		// All Channel
		case 0:
			currentList = this.tunerListAllChannel;
			break;
		// #1
		case 1:
			currentList = this.tunerList1;
			break;
		// #2
		case 2:
			currentList = this.tunerList2;
			break;
		// #3
		case 3:
			currentList = this.tunerList3;
			break;
		// #4
		case 4:
			currentList = this.tunerList4;
			break;

		// #5
		case 5:
			currentList = this.tunerList5;
			break;
		// #6
		case 6:
			currentList = this.tunerList6;
			break;
		// #7
		case 7:
			currentList = this.tunerList7;
			break;
		// #8
		case 8:
			currentList = this.tunerList8;
			break;


		default:
			currentList = nullList;
			break;
	}
		
		return currentList;
	}
	
	/** 
	 * 指定したチャンネルIDのリスト内の位置を取得する.
	 *
	 * @params[ArrayList<TunerChannelObject>] list チャンネルリスト
	 * @params[String] id チャンネルID
	 *
	 * @return[int] int 位置(見つからない場合は-1)
	 */
	public static int getCurrentPos(ArrayList<TunerChannelObject> list, String id) {

		// The loop never stops early, so with duplicate ids the last match wins: ids A, B, A
		// searched for A give 2, and no match gives -1; a null list throws NullPointerException.
		int currPos = -1;
		for( int i = 0; i < list.size(); i++ ){
			if(list.get(i).getChannel_id().equals(id))
			{
				currPos = i; 
			}
		}
		return currPos;
	}
	
	/** 
	 * チャンネルIDからチャンネル名を取得する.
	 * 
	 * @param[String] channelID チャンネルID
	 * 
	 * @return[String] String チャンネル名
	 */
	public String getNameForChannelId(String channelID){
		// リストのnullチェック
		if ( currentList == null )
		{
			// With no selected list there is nothing to search, so this returns null, just as for
			// an unknown id.
			return null;
		}
		String name = null;
		for( int i = 0; i < currentList.size(); i++ ) {
			// channelID is the receiver, so a null channelID throws NullPointerException once the
			// list has an entry; as in getCurrentPos, the last matching entry's name wins.
			if (channelID.equals(currentList.get(i).channel_id))
				name = currentList.get(i).channel_name;
		}
		return name;
	}
	
	/** 
	 * 指定したチャンネルリストからチャンネルIDよりチャンネル名を取得する.
	 * 
	 * @params[ArrayList<TunerChannelObject>] list チャンネルリスト
	 * @params[String] channelID チャンネルID
	 * 
	 * @return[String] String チャンネル名
	 */
	public static String getNameForChannelId(ArrayList<TunerChannelObject> list, String channelID){
		// リストのnullチェック
		if ( list == null )
		{
			return null;
		}
		// Works like the instance version but on the given list, and leaves currentList untouched.
		String name = null;
		for( int i = 0; i < list.size(); i++ ) {
			if (channelID.equals(list.get(i).channel_id))
				name = list.get(i).channel_name;
		}
		return name;
	}
	
	/** 
	 * NVMよりチャンネルリストを取得する.
	 *
	 * @return[boolean] boolean 結果
	 */
	public boolean loadFromNVM()
	{
		Log.i(TAG, "LOAD CHANNEL DATA FROM NVM !!! ");
		// Only AllChannel and Fav1 to Fav4 are read; slots 5 to 8 keep whatever they held, and
		// loadAllFromNVM covers more favorites.
		tunerListAllChannel = ChannelListFileHelper.load(ctx, "AllChannel");
		tunerList1 = ChannelListFileHelper.load(ctx, "Fav1");
		tunerList2 = ChannelListFileHelper.load(ctx, "Fav2");
		tunerList3 = ChannelListFileHelper.load(ctx, "Fav3");
		tunerList4 = ChannelListFileHelper.load(ctx, "Fav4");
		Log.d(TAG, "##########################################  CHANNEL LIST FROM NVM :" );
		if ( tunerListAllChannel != null ) {
			for( int i = 0; i < tunerListAllChannel.size(); i++ ) {
				Log.d(TAG, "SERVICE NAME " + i + " = " + tunerListAllChannel.get(i).channel_name);
			}
		}
		Log.d(TAG, "##########################################" );
		
		// Always returns true, whatever the individual loads produced.
		return true;
	}
	
	/** 
	 * NVMよりチャンネルリストを取得する.
	 * 
	 * @params[int] favcount お気に入り数
	 *
	 * @return[boolean] boolean 結果
	 */
	public boolean loadAllFromNVM(int favcount)
	{
		Log.i(TAG, "LOAD CHANNEL DATA FROM NVM !!! nr of FAV = " + favcount);
		tunerListAllChannel = ChannelListFileHelper.load(ctx, "AllChannel");
		tunerList1 = ChannelListFileHelper.load(ctx, "Fav1");
		tunerList2 = ChannelListFileHelper.load(ctx, "Fav2");
		tunerList3 = ChannelListFileHelper.load(ctx, "Fav3");
		tunerList4 = ChannelListFileHelper.load(ctx, "Fav4");
		
		// Each test is an exact match, so every block repeats the lower favorites. favcount 7
		// loads Fav5, Fav6 and Fav7, while 4, 9 or any other value loads only AllChannel to Fav4
		// and leaves slots 5 to 8 unchanged.
		if (favcount == 5){
			tunerList5 = ChannelListFileHelper.load(ctx, "Fav5");
		}
    	if (favcount == 6){
    		tunerList5 = ChannelListFileHelper.load(ctx, "Fav5");
    	    tunerList6 = ChannelListFileHelper.load(ctx, "Fav6");
		}
    	if (favcount == 7){
    		tunerList5 = ChannelListFileHelper.load(ctx, "Fav5");
    	    tunerList6 = ChannelListFileHelper.load(ctx, "Fav6");
    	    tunerList7 = ChannelListFileHelper.load(ctx, "Fav7");
		}
    	if (favcount == 8){
    		tunerList5 = ChannelListFileHelper.load(ctx, "Fav5");
    	    tunerList6 = ChannelListFileHelper.load(ctx, "Fav6");
    	    tunerList7 = ChannelListFileHelper.load(ctx, "Fav7");
    	    tunerList8 = ChannelListFileHelper.load(ctx, "Fav8");
		}
		
		Log.d(TAG, "##########################################  CHANNEL LIST FROM NVM :" );
		if ( tunerListAllChannel != null ) {
			for( int i = 0; i < tunerListAllChannel.size(); i++ ) {
				Log.d(TAG, "SERVICE NAME " + i + " = " + tunerListAllChannel.get(i).channel_name);
			}
		}
		Log.d(TAG, "##########################################" );
		
		return true;
	}
	
	/** 
	 * NVMにチャンネルリストを保存する.
	 * 
	 * @params[int] favcount お気に入り数
	 *
	 * @return[boolean] boolean 結果
	 */
	public boolean storeAllToNVM(int favcount){
		Log.i(TAG, "STORE CHANNEL DATA TO NVM !!! ");
		Log.d(TAG, "##########################################  CHANNEL LIST TO STORE :" );
		if ( tunerListAllChannel != null ) {
			for( int i = 0; i < tunerListAllChannel.size(); i++ ) {
				Log.d(TAG, "SERVICE NAME " + i + " = " + tunerListAllChannel.get(i).channel_name);
			}
		}
		Log.d(TAG, "##########################################" );
		// Each slot's current reference is passed to save under its file name, even when that slot
		// is still null.
		ChannelListFileHelper.save(ctx, "AllChannel", tunerListAllChannel);
		ChannelListFileHelper.save(ctx, "Fav1", tunerList1);
		ChannelListFileHelper.save(ctx, "Fav2", tunerList2);
		ChannelListFileHelper.save(ctx, "Fav3", tunerList3);
		ChannelListFileHelper.save(ctx, "Fav4", tunerList4);
		
		// Uses the same exact-match favcount rule as loadAllFromNVM, so storing and loading with
		// the same favcount touch the same files; favcount 9 saves only the first five.
		if (favcount == 5){
    		ChannelListFileHelper.save(ctx, "Fav5", tunerList5);
    	}
    	if (favcount == 6){
    	    ChannelListFileHelper.save(ctx, "Fav5", tunerList5);
    	    ChannelListFileHelper.save(ctx, "Fav6", tunerList6);
		}
    	if (favcount == 7){
		    ChannelListFileHelper.save(ctx, "Fav5", tunerList5);
		    ChannelListFileHelper.save(ctx, "Fav6", tunerList6);
		    ChannelListFileHelper.save(ctx, "Fav7", tunerList7);
		}
		if (favcount == 8){
			ChannelListFileHelper.save(ctx, "Fav5", tunerList5);
  	        ChannelListFileHelper.save(ctx, "Fav6", tunerList6);
  	        ChannelListFileHelper.save(ctx, "Fav7", tunerList7);
  	        ChannelListFileHelper.save(ctx, "Fav8", tunerList8);
		}
		return true;
	}
	
	/** 
	 * NVMにチャンネルリストを保存する.
	 * 
	 * @params[int] index インデックス
	 * All=0,
	 * Fav1=1,
	 * Fav2=2,
	 * Fav3=3,
	 * Fav4=4,
	 * Fav5=5,
	 * Fav6=6,
	 * Fav7=7,
	 * Fav8=8,
	 *
	 * @return[boolean] boolean 結果
	 */
	public boolean storeToNVM(int index)
	{
		Log.i(TAG, "STORE CHANNEL DATA TO NVM FOR PROFILE !!! " + index);
		Log.d(TAG, "##########################################" );
		
		// Writes only the file for the given slot, under the names loadAllFromNVM reads; an index
		// outside 0 to 8 writes nothing.
		switch(index){
		
		// All
		case 0:
			ChannelListFileHelper.save(ctx, "AllChannel", tunerListAllChannel);
			break;
		// #1
		case 1:
			ChannelListFileHelper.save(ctx, "Fav1", tunerList1);
			break;
		// #2
		case 2:
			ChannelListFileHelper.save(ctx, "Fav2", tunerList2);
			break;
		// #3
		case 3:
			ChannelListFileHelper.save(ctx, "Fav3", tunerList3);
			break;
		// #4
		case 4:
			ChannelListFileHelper.save(ctx, "Fav4", tunerList4);
			break;

		// #5
		case 5:
			ChannelListFileHelper.save(ctx, "Fav5", tunerList5);
			break;
		// #6
		case 6:
			ChannelListFileHelper.save(ctx, "Fav6", tunerList6);
			break;
		// #7
		case 7:
			ChannelListFileHelper.save(ctx, "Fav7", tunerList7);
			break;
		// #8
		case 8:
			ChannelListFileHelper.save(ctx, "Fav8", tunerList8);
			break;


		default:
			break;
	}
		
		// Returns true even when nothing was written.
		return true;
	}
	
	/** 
	 * NVMのデータを削除する.
	 *
	 * @return[boolean] boolean 結果
	 */
	public boolean deleteFromNVM()
	{
		// Deletes all nine files whatever the favorite count, but leaves the in-memory slots and
		// currentList as they are.
		ChannelListFileHelper.delete(ctx, "AllChannel");
		ChannelListFileHelper.delete(ctx, "Fav1");
		ChannelListFileHelper.delete(ctx, "Fav2");
		ChannelListFileHelper.delete(ctx, "Fav3");
		ChannelListFileHelper.delete(ctx, "Fav4");
		ChannelListFileHelper.delete(ctx, "Fav5");
		ChannelListFileHelper.delete(ctx, "Fav6");
		ChannelListFileHelper.delete(ctx, "Fav7");
		// Only the Fav8 result is kept, so the return value says nothing about the other eight
		// files.
		boolean ret = ChannelListFileHelper.delete(ctx, "Fav8");
		
		Log.i(TAG, "ERASE CHANNEL DATA TO NVM !!! RETURNS " + ret);
		return ret;
	}
	
}
