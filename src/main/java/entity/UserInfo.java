/*
 * One bot's rules, grouped by first current-premise action name, plus the bot name and
 * concatenated rule text.
 */
package entity;

import java.util.HashMap;
import java.util.List;

public class UserInfo {
    public String userName;
    public HashMap<String,List<Condition>> conditionTable=new HashMap<>();
    public String configStr="";
    public UserInfo(String userName){
        this.userName=userName;
    }
}
