/*
 * Answers a chatbot message posted to /test and writes the reply as JSON. It loads the bot's user
 * info and the chat's cached history by chat_key, or starts an empty history. It then asks
 * ProcessQuestion for a matching condition and a next-step answer, which also updates the stored
 * values. The servlet context holds the shared cache and a timestamp, so the cache is cleared at
 * most about every five minutes.
 */
package servlet;

import entity.AnswerNextStep;
import entity.Condition;
import entity.UserInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import processing.ChatCacheController;
import processing.MyFunc;
import processing.ProcessQuestion;

@WebServlet(name = "GetAnswerServlet", urlPatterns = {"/test","/test/"})
public class GetAnswerServlet extends HttpServlet {

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");
        Map<String, String[]> curInfoPoint = request.getParameterMap();
        Map<String, String> historyInfoPoint = null;
        AnswerNextStep answerNS = null;
        Condition answerCondition = null;
        String return_str="";
        // chat_key must be present; getParameterMap has no entry for a missing name, so indexing
        // null throws here.
        String chatKey = curInfoPoint.get("chat_key")[0];

        ProcessQuestion proq = new ProcessQuestion();
        ServletOutputStream sos = response.getOutputStream();
        ServletContext context = getServletContext();
        UserInfo userinfo=null;
        try {//获取机器人对应的用户信息
            // The returned user info supplies the condition table used when matching the answer.
            userinfo = proq.userInfoQuery(request.getParameter("bot_name"),context);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        historyInfoPoint = ChatCacheController.getChatCache(chatKey, context);
        // A first request for this chat seeds the history with an empty string for every parameter
        // name in the current request.
        if (historyInfoPoint == null) {
            historyInfoPoint = new HashMap<>();
            Iterator<String> iit = curInfoPoint.keySet().iterator();
            while (iit.hasNext()) {
                String k = iit.next();
                historyInfoPoint.put(k, "");
            }
        }

        //打印请求参数，并把非默认参数拼接到回答前面
        Iterator<String> iit = curInfoPoint.keySet().iterator();
        while (iit.hasNext()) {
            String k = iit.next();
            System.out.print(k + ": ");
            String[] values = curInfoPoint.get(k);
            if (!(values == null) && !values[0].equals(" ") && !values[0].equals("")) {//过滤服务器接口的一些默认参数
                if( !(k.equals("chat_key")) && !(k.equals("action_name")) && !(k.equals("bot_name"))){
                    // Each user-supplied parameter is echoed before the answer, for example
                    // city=Paris adds "  city:Paris  ".
                    return_str+="  "+k+":"+values[0]+"  ";
                }
            }

            for (String v : values) {
                System.out.print(v + " ");
            }
            System.out.println();
        }


        answerCondition = proq.getAnswer(curInfoPoint,historyInfoPoint,userinfo.conditionTable);
        // Must run after getAnswer, because it takes the chosen condition and updates the current
        // and history values.
        answerNS = proq.updateInfoGetBestMatch(answerCondition,curInfoPoint, historyInfoPoint, context,userinfo);
            //获取用户当前交互回答, 根据用户输入更新用户交互内容当前值和历史值

        //首次使用时记录缓存更新时间
        if(context.getAttribute("cacheUpdateTime") == null){
            context.setAttribute("cacheUpdateTime", System.currentTimeMillis());
        }
        //超过五分钟则清理聊天缓存
        if( (System.currentTimeMillis()- (Long)context.getAttribute("cacheUpdateTime"))>300000){
            // This runs on whichever request arrives after the 300000 ms window, for all chats in
            // the context.
            ChatCacheController.updateChatCache4Delete(context);//清空的查询聊天记录
            context.setAttribute("cacheUpdateTime", System.currentTimeMillis());
            // cacheUpdateTime 刷新为当前时间
        }

        answerNS.setAnswer("   \n"+return_str+"\n  "+answerNS.getAnswer());
        String ansJ = MyFunc.toJson(answerNS);
        sos.write(ansJ.getBytes("UTF-8"));
        sos.flush();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET only logs and sends no body.
        System.out.println("do get method");
    }
}
