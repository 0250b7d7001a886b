/*
 * Static helpers that wrap an AnswerNextStep or a plain string as a JSON object string, and
 * re-decode text as UTF-8.
 */
package processing;

import entity.AnswerNextStep;

import java.io.UnsupportedEncodingException;

import net.sf.json.JSONObject;

public class MyFunc {
    //将返回值AnswerNextStep类转换为Json
    public static String toJson(AnswerNextStep ans){

        JSONObject jobj=new JSONObject();
        // The JSON keys differ from the getters: answer becomes solution and next becomes process.
        jobj.put("solution", ans.getAnswer());
        jobj.put("status", ans.getStatus());
        jobj.put("process",ans.getNext());

        return jobj.toString();
    }

    public static String toJson(String returnStr){
        JSONObject jobj=new JSONObject();
        jobj.put("returnString", returnStr);
        return jobj.toString();
    }
    public static String convert2Utf8(String s){
        if(s==null){
            return null;
        }
        try {
            // ISO-8859-1 turns each char back into one byte, recovering UTF-8 bytes that were read
            // as Latin-1.
            s=new String(s.getBytes("iso-8859-1"),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;

    }

}
