/*
 * Gson model of one online message, keyed by the JSON names in @SerializedName. toJson writes an
 * instance back to JSON. fromJson and fromJsonArray parse one object or an array and return null
 * for null, empty or malformed input instead of throwing.
 */
package com.github.cytavel

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

data class onlineMessage(
    @SerializedName("MsgContent")
    var MsgContent:String,
    @SerializedName("MsgContentImg")
    var MsgContentImg:String,
    @SerializedName("MsgContentTitle")
    var MsgContentTitle:String,
    @SerializedName("MsgContentUrl")
    var MsgContentUrl:String,
    @SerializedName("MsgID")
    var MsgID:String,
    @SerializedName("MsgType")
    var MsgType:Int
){

    // 序列化函数
    fun toJson():String{
        val gson = GsonBuilder().create();
        return gson.toJson(this)
    }

    companion object{
        //反序列化函数, 解析失败后返回null
        fun fromJson(s:String?): onlineMessage? {
            if(s==null||s.isEmpty()){
                return null;
            }
            try{
                val gson = GsonBuilder().create();
                // Gson fills fields by reflection, so a key absent from the JSON can leave a
                // non-null String field null.
                return gson.fromJson(s, onlineMessage::class.java)
            }catch (e:Exception){
                return null;
            }
        }

        fun fromJsonArray(s:String?): List<onlineMessage>? {
            if(s==null||s.isEmpty()){
                return null;
            }
            try{
                // The anonymous TypeToken subclass keeps the List<onlineMessage> element type at
                // runtime, which erasure would otherwise lose.
                val type = object : TypeToken<List<onlineMessage>>(){}.type
                val gson = GsonBuilder().create();
                return gson.fromJson<List<onlineMessage>>(s, type)
            }catch (e:Exception){
                return null
            }
        }
    }
}
