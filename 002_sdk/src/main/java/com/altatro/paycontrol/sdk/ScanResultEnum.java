package com.altatro.paycontrol.sdk;

/**
 * Enumeration for QR code scan result.
 * Enumeration fields:
 * int id
 */
enum ScanResultEnum {
	/**
	 * Qr code scan has been completed successfully
	 */
	ERR_OK(0), 
	/**
	 * Qr code scan has been completed with unknown error
	 */
	ERR_UNKNOWN(1), 
	/**
	 * Qr code scan has been completed with data size error
	 */
	ERR_DATASIZE(2), 
	/**
	 * Qr code scan has been completed with no data error
	 */
	ERR_NO_DATA(3), 
	/**
	 * Qr code scan has been completed with data types mismatch error
	 */
	ERR_DATA_TYPE(4), 
	/**
	 * Qr code scan has been completed with data length error
	 */
	ERR_DATA_LENGTH(5);
	
    public final int id;
    ScanResultEnum(int id) { this.id = id; }
    public int getId() { return id; }
    public static ScanResultEnum valueOf(int id){
		for(ScanResultEnum res : ScanResultEnum.values()){
			if(res.getId() == id){
				return res;
			}
		}
		return null;
	}
}
