/*
 * Loads each bot's rule file from the config directory into a UserInfo stored as a context
 * attribute, then answers a turn in two calls. getAnswer picks the highest-priority rule that
 * satisfy accepts. updateInfoGetBestMatch optionally calls an external API through postToServer,
 * fills the answer template, merges this turn's keywords into the history map and saves it with
 * ChatCacheController. Current info points arrive as String arrays, of which only element 0 is
 * used, while history holds one string per action name.
 */
package processing;

import entity.AnswerNextStep;
import entity.Condition;
import entity.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import net.sf.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 功能：负责问答功能
 */
public class ProcessQuestion {
	/**
	 * Resolved against the JVM working directory, so the location depends on where the server was
	 * started.
	 */
	static String CONFIG_DIR = System.getProperty("user.dir")+"/config";//读取配置目录
    //读取配置文件，构建哈希树，将构建的树对象放入tomcat服务器
	public static void configInit(ServletContext context) throws IOException{
		File dir = new File(CONFIG_DIR);//指定配置目录
		if(!dir.exists()){
			dir.mkdir();//不存在时，则创建目录
		}

	 	// Every file is parsed whatever its extension; a failing file is logged and skipped, so
	 	// the other bots still load.
	 	for(File configFile : dir.listFiles()) {
            FileReader reader = new FileReader(configFile);//读取文件数据
            BufferedReader br=new BufferedReader(reader);
            String fileName=configFile.getName();
            // The bot name is the text before the first dot, e.g. "shop.txt" gives "shop".
            UserInfo userinfo=new UserInfo(fileName.split("\\.")[0]);
            try {
                userinfo=buildUserInfo(br,userinfo);
                // A later reload overwrites the stored object under the same name.
                context.setAttribute(userinfo.userName,userinfo);
            }catch (Exception e){
                System.out.println(userinfo.userName+".txt 有误");
                e.printStackTrace();
            }
            reader.close();
            br.close();
        }
	}

    /**
     * Parses "cur|hist|feature|=>|answer|next=step": "a=x+y,b=null|c=z|match|=>|Hi
     * {a-1}|nextStep=s2" gives current a→{x,y}, b→{""}, history c→{z}, feature "match", answer "Hi
     * {a-1}", nextStep "s2", priority 3 and indexName "a". A line missing any part throws
     * ArrayIndexOutOfBoundsException, which configInit catches for the whole file.
     */
    public static Condition buildCondition(Condition condition,String line){
        String results[];
        String premises[];
        String next[];
        String cur_premises[];
        String feature;
        String history_premises[];
        results = line.trim().split("\\|=\\>\\|");
        premises=results[0].split("\\|");
        feature=premises[2];
        cur_premises=premises[0].split(",");
        history_premises=premises[1].split(",");
        next=results[1].split("\\|");
        condition.Answer=next[0];
        condition.nextStep=next[1].split("=")[1];
        condition.feature=feature;
        insertPremise(condition.currentPremise,cur_premises);
        insertPremise(condition.historyPremise,history_premises);
        // Priority counts premise keys, so rules with more conditions beat looser ones in
        // getAnswer.
        condition.priority=condition.historyPremise.size()+condition.currentPremise.size();
        // getAnswer reaches a rule only through this key, the first current premise's action name.
        condition.indexName=cur_premises[0].split("=")[0];
        return condition;
    }
    /**
     * Groups conditions by indexName, keeping file order within each list, and appends every
     * non-blank line to configStr. One malformed line aborts the whole file.
     */
    public static UserInfo buildUserInfo(BufferedReader br,UserInfo userinfo) throws IOException{
        String line;                   //一行一行地读
        HashMap<String,List<Condition>> conditionTable=new HashMap<>();
        List<Condition> conditionList=null;
        while ((line = br.readLine()) != null) {
            if(line.trim().equals(""))
                continue;
            userinfo.configStr+=line+'\n';
            Condition condition =new Condition();
            condition=buildCondition(condition,line);
            conditionList=conditionTable.get(condition.indexName);
            if(conditionList==null){
                conditionList=new ArrayList<>();
            }
            conditionList.add(condition);
            // Re-putting an existing list changes nothing, but a newly created list must be stored
            // here.
            conditionTable.put(condition.indexName,conditionList);

        }
        userinfo.conditionTable=conditionTable;
        return userinfo;
    }
    /**
     * Each "name=k1+k2" becomes name→{k1,k2}; the literal "null" stands for the empty string,
     * empty pieces from "x++y" are dropped, a repeated name replaces the earlier set, and a
     * premise without "=" throws.
     */
    public static void insertPremise(HashMap<String,HashSet<String>>premiseMap,String[] premisesString){
        String[] pair;
        String []keyWordStr;
        HashSet<String>keyWordSet=null;
        for(String premise:premisesString){
            if(premise.equals("")||premise.equals(" "))
                continue;
            pair=premise.split("=");
            keyWordSet=new HashSet<>();
            keyWordStr=pair[1].split("\\+");
            for(String keyword:keyWordStr){
                if(keyword.equals("null")) {
                    keyWordSet.add("");
                }
                else{
                    if(!keyword.equals(""))
                        keyWordSet.add(keyword);
                }
            }
            premiseMap.put(pair[0],keyWordSet);
        }
    }
    /*
    *功能：查询userInfo实体类（每个机器人只用读一次）
    *context:上下文，用于存储实体类，供多次发问时使用
     */
    public UserInfo userInfoQuery(String userName,ServletContext context) throws IOException, SQLException {
        UserInfo userinfo=null;
        if(context.getAttribute(userName)==null){//无存储，则读取配置文件构造
            configInit(context);

        }
        if(context.getAttribute(userName)==null){//配置文件不存在，则构造空结构
            userinfo=new UserInfo(userName);
            userinfo.conditionTable=new HashMap<>();
        }else{
            userinfo=(UserInfo)context.getAttribute(userName);
        }

        return userinfo;
    }

    //询问模块
    //输入：当前信息点，历史上下文信息，静态树
    //输出：最优解
    public Condition getAnswer(Map<String,String[]> curInfoPoint,Map<String,String> historyInfoPoint,HashMap<String,List<Condition>> conditionTable) throws IOException {
	    // The priority-0 placeholder stays the result when nothing matches, so its Answer, feature
	    // and nextStep are empty.
	    List<Condition> conditionList=null;
        Condition bestMatch=new Condition(0);
        Iterator<String> it=curInfoPoint.keySet().iterator();
        while(it.hasNext()){
            String conditionName=it.next();
            String keywords[]=curInfoPoint.get(conditionName);
            String keyword=null;
            // An empty first value counts as absent and adds no rules to the search.
            if(keywords!=null&&!keywords[0].equals("")){
                keyword=keywords[0];
            }
            if(keyword==null)
                continue;
            conditionList=conditionTable.get(conditionName);
            if(conditionList==null)
                continue;
            for(Condition condition:conditionList){
                // Only a strictly higher priority replaces the best match, so among equal-priority
                // matches the first one tested wins; e.g. satisfied rules of priority 2 and 3
                // yield the 3 in either order.
                if(condition.priority>bestMatch.priority){
                    if(satisfy(curInfoPoint,historyInfoPoint,condition)){
                        bestMatch=condition;
                    }
                }
            }
        }
        return bestMatch;
    }
    //询问频道使用。判断条件节点是够满足条件
    /*
    *功能：某条件满足判定条件
    *参数：本轮信息点，上下文历史发问情况，条件节点
    *返回值：布尔值
     */
    public boolean satisfy(Map<String,String[]> curInfoPoint,Map<String,String> historyInfoPoint,Condition condition){
        boolean flag=true;
        HashSet<String> keywordSet=null;
        String actionName=null;
        String keyword=null;
        String keywords[]=null;
        Iterator<String>it=null;
        // Rules whose feature lacks "match" are accepted with no premise checks.
        if(condition.feature.indexOf("match")!=-1) {
            for (it = condition.currentPremise.keySet().iterator();flag&&it.hasNext(); ) {
                actionName = it.next();
                keywords = curInfoPoint.get(actionName);
                if (keywords == null) {
                    flag = false;
                    break;
                }
                keyword = keywords[0];
                keywordSet = condition.currentPremise.get(actionName);

                // The request's first value must be in the accepted set; a "null" premise
                // therefore matches only an empty current value.
                if (!keywordSet.contains(keyword)) {

                    flag = false;
                }
            }
            //History
            for (it = condition.historyPremise.keySet().iterator();flag&&it.hasNext(); ) {
                // A null history fails every rule that has history premises but passes rules
                // without any, because the loop body never runs.
                if (historyInfoPoint == null) {
                    flag = false;
                    break;
                }
                actionName = it.next();
                keyword = historyInfoPoint.get(actionName);
                keywordSet = condition.historyPremise.get(actionName);
                // A missing history entry gives null, which no set contains, so it fails even a
                // "null" premise that matches only a stored empty string.
                if (!keywordSet.contains(keyword)) {

                    flag = false;
                }
            }
        }
        return flag;
    }
    /*
    *功能：得到信息点，更新上下文信息，组装答案返回值
    *返回值：答案，状态，下一步口令
     */
    public AnswerNextStep updateInfoGetBestMatch(Condition ansCondition,Map<String,String[]> curInfoPoint,Map<String,String> historyInfoPoint,ServletContext context,UserInfo userinfo) throws IOException {
        String actionName;
        String keyword1;
        String keyword2;
        Iterator<String>it=curInfoPoint.keySet().iterator();
        AnswerNextStep ans=new AnswerNextStep();
        ans.setAnswer(ansCondition.Answer);
        ans.setNext("nextStep="+ansCondition.nextStep);
        System.out.println("feature="+ansCondition.feature);
        if(ansCondition.feature.indexOf("post")!=-1){
            postToServer(ans,ansCondition,curInfoPoint,historyInfoPoint);
        }

       try {
           // A null history means a new conversation; this fresh map is what gets stored for it.
           if (historyInfoPoint == null) {
               historyInfoPoint = new HashMap<>();
           }
           while (it.hasNext()) {
               actionName = it.next();
               keyword1 = curInfoPoint.get(actionName)[0];
               keyword2 = historyInfoPoint.get(actionName);
               if (keyword2 != null && !keyword2.equals(" ") && !keyword2.equals("")) {
                   ans.setAnswer(ans.getAnswer().replace("{" + actionName + "-2}", keyword2));
               }
               if (keyword1 != null) {
                   //更新history keyword
                   if (keyword2 == null) {
                       historyInfoPoint.put(actionName, keyword1);
                   } else {
                       // An empty current value keeps an existing history entry, but is stored
                       // when there was none.
                       if (keyword2 != null && !keyword1.equals("")) {
                           historyInfoPoint.put(actionName, keyword1);
                       }
                   }
                   ans.setAnswer(ans.getAnswer().replace("{" + actionName + "-1}", keyword1));
               }
           }
           // Saving refreshes lastUpdateTime, restarting this conversation's timeout.
           ChatCacheController.updateChatCache4Insert(curInfoPoint,historyInfoPoint,context);
       }catch (Exception e){
           e.printStackTrace();
       }

        return ans;
    }
    //接入外部api的模块
    public void postToServer(AnswerNextStep ans,Condition ansCondition,Map<String,String[]> curInfoPoint,Map<String,String> historyInfoPoint) throws IOException {
        String url=null;
        String features[]=ansCondition.feature.trim().split(",");
        System.out.println("there");
        for(String feature:features){

            String elem[]=feature.split("\\(");
            if(elem[0].equals("post")){
                 url="http://"+elem[elem.length-1];
                 // Drops the closing parenthesis that the split on "(" leaves at the end.
                 url=url.substring(0,url.length()-1);
                break;
            }
        }
        HttpPost httpPost = new HttpPost(url);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            String respContent = null;

            String keyName=null;
            //组装参数
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("curInfoPoint", curInfoPoint);
            jsonParam.put("historyInfoPoint", historyInfoPoint);
            StringEntity entity = new StringEntity(jsonParam.toString(),"utf-8");//解决中文乱码问题
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");

            httpPost.setEntity(entity);
            HttpResponse resp = client.execute(httpPost);
            if(resp.getStatusLine().getStatusCode() == 200) {
                HttpEntity he = resp.getEntity();
                respContent = EntityUtils.toString(he,"UTF-8");
                JSONObject jobj=JSONObject.fromString(respContent);
                for(Iterator <String> kit=jobj.keys();kit.hasNext();){
                    keyName=kit.next();
                    if(keyName.equals("process")){
                        ans.setNext("nextStep="+jobj.get(keyName));
                        continue;
                    }
                    // getString turns the value into text, and keys with no matching placeholder leave
                    // the answer unchanged.
                    ans.setAnswer(ans.getAnswer().replace("{"+keyName+"}",jobj.getString(keyName)));
                }
            } else {
                ans.setAnswer("api有误！");
            }
        }
    }




}
