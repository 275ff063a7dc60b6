/*
 * Holds the details of one map marker: name, address, price, photo, place counts, ratings, opening
 * hours, arrival time and location. It implements Parcelable so it can pass between components.
 * writeToParcel defines the wire order, and CREATOR must read the same fields in the same order
 * and with the same types.
 */
package com.evrerix.android.qibutingche.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.maps2d.model.LatLng;

public class MarkerBean implements Parcelable {

	/**
	 * Sent as a nested Parcelable; CREATOR reads it back with LatLng's class loader.
	 */
	private LatLng mLatLng;
	/**
	 * 名称
	 */
	private String name;
	/**
	 * 地址
	 */
	private String address;
	/**
	 * 价格
	 */
	private String price;
	/**
	 * 照片url
	 */
	private String photo;
	/**
	 *	 总车位数
	 */
	private int totalPlaces;
	/**
	 * 剩余车位数
	 */
	private int availablePlaces;
	/**
	 * 进场路况
	 */
	private String road_entrance;
	/**
	 * 停车难度描述
	 */
	private String parking_difficulty;
	/**
	 * 停车耗时
	 */
	private String parking_time;
	/**
	 * serveId
	 */
	private String serveId;
	/**
	 * 状态
	 */
	private String status;
	
	
	/**
	 * 感觉评级1
	 */
	private int feelLevel;
	/**
	 * 感觉评级2
	 */
	private int feelLevelEx;
	
	
	
	/**
	 * 开始营业时间
	 */
	private String openTime;
	/**
	 * 打烊时间
	 */
	private String closeTime;
	/**
	 * 停车耗时文字
	 */
	private String feetText;
	/**
	 * 停车难度
	 */
	private int difficulty;
	/**
	 * 推荐度
	 */
	private int recommendation;
	/**
	 * 停车难度提示文字
	 */
	private String difficultyName;
	/**
	 * 推荐度提示文字
	 */
	private String recommendationName;
	
	/**
	 * 预计到达时间
	 */
	private long preTime;
	/**
	 * 是否携带数据
	 */
	private boolean isMe;
	
	
	/**
	 * Declared last but written to the parcel first.
	 */
	private String id;
	
	
	
	
	

	public int getAvailablePlaces() {
		return availablePlaces;
	}

	public void setAvailablePlaces(int availablePlaces) {
		this.availablePlaces = availablePlaces;
	}
	

	public int getFeelLevel() {
		return feelLevel;
	}

	public void setFeelLevel(int feelLevel) {
		this.feelLevel = feelLevel;
	}

	public int getFeelLevelEx() {
		return feelLevelEx;
	}

	public void setFeelLevelEx(int feelLevelEx) {
		this.feelLevelEx = feelLevelEx;
	}



	public String getOpenTime() {
		return openTime;
	}

	public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}

	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}

	public String getFeetText() {
		return feetText;
	}

	public void setFeetText(String feetText) {
		this.feetText = feetText;
	}

	public String getDifficultyName() {
		return difficultyName;
	}

	public void setDifficultyName(String difficultyName) {
		this.difficultyName = difficultyName;
	}

	public String getRecommendationName() {
		return recommendationName;
	}

	public void setRecommendationName(String recommendationName) {
		this.recommendationName = recommendationName;
	}

	public long getPreTime() {
		return preTime;
	}

	public void setPreTime(long preTime) {
		this.preTime = preTime;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public int getRecommendation() {
		return recommendation;
	}

	public void setRecommendation(int recommendation) {
		this.recommendation = recommendation;
	}

	

	public boolean isMe() {
		return isMe;
	}

	public void setMe(boolean isMe) {
		this.isMe = isMe;
	}

	public String getServeId() {
		return serveId;
	}

	public void setServeId(String serveId) {
		this.serveId = serveId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getRoad_entrance() {
		return road_entrance;
	}

	public void setRoad_entrance(String road_entrance) {
		this.road_entrance = road_entrance;
	}

	public String getParking_difficulty() {
		return parking_difficulty;
	}

	public void setParking_difficulty(String parking_difficulty) {
		this.parking_difficulty = parking_difficulty;
	}

	public String getParking_time() {
		return parking_time;
	}

	public void setParking_time(String parking_time) {
		this.parking_time = parking_time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public int getTotalPlaces() {
		return totalPlaces;
	}

	public void setTotalPlaces(int totalPlaces) {
		this.totalPlaces = totalPlaces;
	}

	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LatLng getmLatLng() {
		return mLatLng;
	}

	public void setmLatLng(LatLng mLatLng) {
		this.mLatLng = mLatLng;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {

		// The write order here is the parcel format. A new field must go in at the same position
		// here and in createFromParcel, or every field read after it gets the wrong value.
		p.writeString(id);
		p.writeString(name);
		p.writeString(address);
		p.writeString(price);
		p.writeString(photo);
		p.writeInt(totalPlaces);
		p.writeString(road_entrance);
		p.writeString(parking_difficulty);
		p.writeString(parking_time);
		p.writeString(serveId);
		p.writeString(status);
		p.writeInt(difficulty);
		p.writeInt(recommendation);
		p.writeString(feetText);
		p.writeString(difficultyName);
		p.writeString(recommendationName);
		// availablePlaces is not written next to totalPlaces; only its position relative to the
		// reader matters.
		p.writeInt(availablePlaces);
		p.writeInt(feelLevel);
		p.writeInt(feelLevelEx);
		p.writeString(openTime);
		p.writeString(closeTime);
		p.writeLong(preTime);
		// writeParcelable also handles a null location, and readParcelable then returns null.
		p.writeParcelable(mLatLng, flags);
		// The boolean is stored as an int, 1 for true and 0 for false; the reader turns it back
		// with == 1.
		p.writeInt(isMe ? 1 : 0);
	}

	public static final Parcelable.Creator<MarkerBean> CREATOR = new Parcelable.Creator<MarkerBean>() {
		@Override
		public MarkerBean createFromParcel(Parcel s) {
			// Fields are assigned directly rather than through the setters, so no setter logic
			// runs while unparcelling.
			MarkerBean mMarkerBean = new MarkerBean();

			mMarkerBean.id = s.readString();
			mMarkerBean.name = s.readString();
			mMarkerBean.address = s.readString();
			mMarkerBean.price = s.readString();
			mMarkerBean.photo = s.readString();
			mMarkerBean.totalPlaces = s.readInt();
			mMarkerBean.road_entrance = s.readString();
			mMarkerBean.parking_difficulty = s.readString();
			mMarkerBean.parking_time = s.readString();
			mMarkerBean.serveId = s.readString();
			mMarkerBean.status = s.readString();
			mMarkerBean.difficulty=s.readInt();
			mMarkerBean.recommendation=s.readInt();
			mMarkerBean.feetText=s.readString();
			mMarkerBean.difficultyName=s.readString();
			mMarkerBean.recommendationName=s.readString();
			mMarkerBean.availablePlaces=s.readInt();
			mMarkerBean.feelLevel=s.readInt();
			mMarkerBean.feelLevelEx=s.readInt();
			mMarkerBean.openTime=s.readString();
			mMarkerBean.closeTime=s.readString();
			mMarkerBean.preTime=s.readLong();
			// The class loader is needed so the parcel can find LatLng's own creator.
			mMarkerBean.mLatLng=s.readParcelable(LatLng.class.getClassLoader());
			mMarkerBean.isMe=s.readInt() == 1;
			return mMarkerBean;
		}

		@Override
		public MarkerBean[] newArray(int size) {
			// Required by Parcelable.Creator; returns an array of nulls of the requested size.
			return new MarkerBean[size];
		}
	};

};
