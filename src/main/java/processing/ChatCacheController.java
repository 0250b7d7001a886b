/*
 * Keeps per-conversation history in one map stored as the servlet context attribute "chatCache",
 * keyed by chat key; each value maps action names to their last keyword plus a "lastUpdateTime"
 * millisecond stamp. All three methods are static synchronized, so reads, inserts and the timeout
 * sweep never interleave. getChatCache must run first, because it is the only one that creates the
 * map.
 */
package processing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

public class ChatCacheController {


    //func1:获取某一个chat_key历史问答轮次统计信息，若无chatCache,则初始化为空
    public static synchronized Map<String, String> getChatCache(String chatKey, ServletContext context){
        Map<String, String> historyInfoPoint = null;
        Map<String, Map<String, String>> chatCache = null;

        if(context.getAttribute("chatCache") == null){
            chatCache = new HashMap<>();
            context.setAttribute("chatCache", chatCache);
        }
        else {
            chatCache = (Map<String, Map<String, String>>)context.getAttribute("chatCache");
        }
        try {
            historyInfoPoint = chatCache.get(chatKey);
        }
        catch(Exception e){
            historyInfoPoint = null;
        }
        return historyInfoPoint;
    }

    //func2:上下文超时回收
    public static synchronized void updateChatCache4Delete(ServletContext context) {
        Map<String, String> history = new HashMap<>();
        Map<String, Map<String, String>> chatCache = (Map<String, Map<String, String>>)context.getAttribute("chatCache");

        //超过5分钟会话没有交互，视为超时
        for (Iterator<String> it = chatCache.keySet().iterator(); it.hasNext();) {
            String chatKey = it.next();
            history = chatCache.get(chatKey);
            // Every entry got this stamp in updateChatCache4Insert before being stored, so it is
            // present here.
            long lastChatTime=Long.valueOf(history.get("lastUpdateTime"));
            long now=System.currentTimeMillis();
            // An entry stamped at 1000000 is dropped once now passes 1300000.
            if(now-lastChatTime>300000){
                // Removing through the iterator keeps the key-set loop free of
                // ConcurrentModificationException.
                it.remove();
            }
        }
        context.setAttribute("chatCache", chatCache);
    }

    //func3:更新历史上下文统计信息
    public static synchronized void updateChatCache4Insert(Map<String, String[]> curInfoPoint, Map<String, String> historyInfoPoint, ServletContext context){

        historyInfoPoint.put("lastUpdateTime", String.valueOf(System.currentTimeMillis()));

        Map<String, Map<String, String>> keyCache = (Map<String, Map<String, String>>)context.getAttribute("chatCache");
        // Only the first chat_key value is used; any existing history under that key is replaced.
        keyCache.put(curInfoPoint.get("chat_key")[0], historyInfoPoint);
        context.setAttribute("chatCache", keyCache);
    }
}
