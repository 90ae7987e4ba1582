/*
 * Plain JUnit tests of the JSON models. Each model reads the server's keys, and the output of
 * toJson reads back to an equal value, so written key names must match the ones read. Each
 * fromJson gives null for null, empty, broken or wrongly shaped input. One server fixture nests
 * PacketHead, Confuse and ShakePacket, so a single string covers all the nested models.
 */
package com.github.cytavel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelsTest {
    private val server = """{"ServerIPV4":"192.0.2.7","ServerTCPPort":8443,"ServerName":"Tokyo","ServerArea":"JP",
        "PacketHead":{"Packet":"AQI=","LengthPoint":2,"Confuse":{"confusePoint":1,"confuselength":4,"confuseType":2}},
        "ShakePacket":{"Packet":"Aw==","ReturnPacket":"BA=="}}"""

    @Test
    fun modelsReadTheServerKeysAndWriteThemBack() {
        val info = LoginUserInfo.fromJson("""{"UserID":"u@mail.example","Error":"none","ActiveCode":"AC1","status":0,
            "Servers":[$server],"OptionalServer":$server,"LoginHomePage":"h"}""")!!
        assertEquals("u@mail.example", info.userID)
        assertEquals("AC1", info.activeCode)
        assertEquals("192.0.2.7", info.servers[0].ServerIPV4)
        assertEquals("AQI=", info.OptionalServer.PacketHead.packet)
        // The confuse length is read as a Long, as the 4L here shows.
        assertEquals(4L, info.OptionalServer.PacketHead.Confuse.confuselength)
        assertEquals("Aw==", info.OptionalServer.ShakePacket.packet)
        // Only some fields are compared after the round trip: the user ID, the home page and the
        // whole OptionalServer.
        val back = LoginUserInfo.fromJson(info.toJson())!!
        assertEquals(info.userID, back.userID)
        assertEquals(info.LoginHomePage, back.LoginHomePage)
        assertEquals(info.OptionalServer, back.OptionalServer)

        val proxy = ProxyServerInfo.fromJson(server)!!
        assertEquals(proxy, ProxyServerInfo.fromJson(proxy.toJson()))
        assertEquals(proxy.PacketHead, PacketHead.fromJson(proxy.PacketHead.toJson()))
        assertEquals(proxy.ShakePacket, ShakePacket.fromJson(proxy.ShakePacket.toJson()))
        assertEquals(proxy.PacketHead.Confuse, Confuse.fromJson(proxy.PacketHead.Confuse.toJson()))

        // LoginUrl is an array in the JSON, and its first entry survives the round trip.
        val config = ConfigVersion.fromJson("""{"ConfigTimeTicket":"7","LoginUrl":["http://127.0.0.1:1"],"DebugServerPort":9,"ServiceTeleGroup":"g"}""")!!
        assertEquals("7", config.configTimeTicket)
        assertEquals("g", config.serviceTeleGroup)
        assertEquals("http://127.0.0.1:1", ConfigVersion.fromJson(config.toJson())!!.loginUrl[0])
        assertEquals("g", ConfigVersion.fromJson(config.toJson())!!.serviceTeleGroup)

        val messages = onlineMessage.fromJsonArray("""[{"MsgID":"1","MsgContentTitle":"T","MsgType":10}]""")!!
        assertEquals(onlineMessage.fromJson(messages[0].toJson()), messages[0])
    }

    @Test
    fun emptyOrMalformedJsonGivesNull() {
        // Every model gives null, without throwing, for null, an empty string, truncated JSON and
        // a JSON array where an object is expected.
        for (bad in listOf(null, "", "{not json", "[1,2]")) {
            assertNull(LoginUserInfo.fromJson(bad))
            assertNull(ProxyServerInfo.fromJson(bad))
            assertNull(PacketHead.fromJson(bad))
            assertNull(ShakePacket.fromJson(bad))
            assertNull(Confuse.fromJson(bad))
            assertNull(ConfigVersion.fromJson(bad))
            assertNull(onlineMessage.fromJson(bad))
        }
        // fromJsonArray gives null for an object where an array is expected.
        assertNull(onlineMessage.fromJsonArray("{\"MsgID\":1}"))
        // A number key holding text also gives null, not a default value.
        assertNull(ConfigVersion.fromJson("""{"DebugServerPort":"not a number"}"""))
    }
}
