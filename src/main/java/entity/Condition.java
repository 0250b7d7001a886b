/*
 * One parsed rule: accepted keywords per action name for this turn and for history, an answer
 * template, next step, feature flags and index key.
 */
package entity;

import java.util.HashMap;
import java.util.HashSet;

public class Condition {
    public int priority=1;
    public HashSet<String> keywordSet=new HashSet<>();
    public HashMap<String,HashSet<String>> historyPremise=new HashMap<>();
    public HashMap<String,HashSet<String>> currentPremise=new HashMap<>();
    public String Answer="";
    public String nextStep="";
    public String feature="";
    public String indexName;
    public Condition(int priority){
        this.priority=priority;
    }
    public Condition(){
    }
}
