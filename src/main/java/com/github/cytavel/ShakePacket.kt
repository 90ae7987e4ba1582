/*
 * A Gson-mapped handshake packet holding a Confuse object, a length value and two packet strings.
 * fromJson returns null for null, empty or unparsable input, and toJson serializes every field.
 */
package com.github.cytavel

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class ShakePacket(@SerializedName(value="Confuse") var Confuse:Confuse,
                       @SerializedName(value="LengthPoint") var LengthPoint:Int,
                       @SerializedName(value="Packet") var packet:String,
                       @SerializedName(value="ReturnPacket") var ReturnPacket:String,
                       )
{
    companion object{
        fun fromJson(json:String?): ShakePacket? {
            if(json.isNullOrEmpty())
                return null
            try{
            return  GsonBuilder().create().fromJson(json, ShakePacket::class.java)
        }
            catch (ex:Exception){
                return null;
            }
        }
    }
    fun toJson():String{
        return GsonBuilder().create().toJson(this)
    }
}
