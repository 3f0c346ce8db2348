/*
 * Pairs a request status with an untyped payload; createFailure gives a RequestFail item that
 * carries no data.
 */
package com.altatro.paycontrol.sdk;

class ResponseItem {

    public enum ResponceEnum {
        RequestSuccess, RequestFail, Redirect, JsonNotSupported
    }

    private ResponceEnum status;
    private Object data;

    public ResponceEnum getStatus() {
        return status;
    }

    public void setStatus(ResponceEnum status) {
        this.status = status;
    }

    public Object getData() {
        // Null data is replaced by an empty string and stored, so this getter never returns null.
        if (data == null)
            data = "";
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }


    public static ResponseItem createFailure(){
        ResponseItem responseItem = new ResponseItem();
        responseItem.setStatus(ResponceEnum.RequestFail);
        return responseItem;
    }
}
