/*
 * Checks that JSONParser.json2msg and msg2json round-trip a Message: type, code, error, both maps,
 * nested lists of maps, numbers, booleans, nulls and empty lists all come back equal.
 */
package com.sollanex.data;

import static org.junit.Assert.assertEquals;

import com.sollanex.bean.Message;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class JSONParserTest {

    @Test
    public void roundTripKeepsEveryField() {
        // The input uses unquoted keys and single-quoted strings, which json2msg accepts.
        Message msg = JSONParser.json2msg("{type:'aisbh_response',code:'009',error:'返回无数据',"
                + "request:{condition:'浙湖州'},response:{info:[{ais:'123',jd:120.345,cbmc:'浙湖州货12089'}],ships:['a','b']}}");
        Message back = JSONParser.json2msg(JSONParser.msg2json(msg));
        assertEquals("aisbh_response", back.getType());
        assertEquals("009", back.getCode());
        assertEquals("返回无数据", back.getError());
        assertEquals(msg.getRequest(), back.getRequest());
        assertEquals(msg.getResponse(), back.getResponse());
        Map ship = (Map) ((List) back.getResponse().get("info")).get(0);
        assertEquals("浙湖州货12089", ship.get("cbmc"));
        // A zero delta means the decimal must survive both conversions exactly.
        assertEquals(120.345, ((Number) ship.get("jd")).doubleValue(), 0);
    }

    @Test
    public void listsOfAnyValueAndEmptyListsRoundTrip() {
        Message msg = JSONParser.json2msg("{type:'realtime',code:'000',error:'',response:{info:[1,true,null,[2,'a']],ships:[]}}");
        // Arrays.asList compares with equals, so 1 must come back as Integer, and null must stay a
        // list element.
        assertEquals(Arrays.asList(1, true, null, Arrays.asList(2, "a")), msg.getResponse().get("info"));
        Message back = JSONParser.json2msg(JSONParser.msg2json(msg));
        assertEquals(msg.getResponse(), back.getResponse());
    }
}
