/*
 * Client-side wrapper for a JSON service. Each request method builds a list of form name-value
 * pairs, adds a "tag" entry first to name the requested operation, then adds its own String
 * arguments under fixed keys. It hands that list, with loginURL, to the single JSONParser made in
 * the constructor and returns that call's JSONObject without processing it. loginURL is a static
 * field, so the system property is read once when the class loads, and setting it later has no
 * effect. The methods share no state except that parser and the static strings, so the order of
 * calls is left to the callers. The two Context methods use the local DatabaseHandler rather than
 * the request path.
 */
package es.privotix.david.library;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserFunctions {
 
    /**
     * The only instance state, created once per UserFunctions and reused by every request method.
     */
    private JSONParser jsonParser;
     
    // URL of the JSON service; the cardtute.server system property points it at another server
     private static String loginURL = System.getProperty("cardtute.server", "https://game-server.example/droidlogin/");
    private static String registerURL = "https://game-server.example/droidlogin/";
      /**
       * These tag values are sent as the "tag" parameter, one per request method. Renaming a
       * constant leaves requests unchanged, but editing its text changes which operation a request
       * names.
       */
      private static String login_tag = "login";
    private static String loginold_tag = "loginold";
    private static String createuser_tag = "createuser";
    private static String updateUserNick_tag = "updateusernick";
    private static String getOpenTables_tag = "getopentables";
    private static String createTable_tag = "createtable";
    private static String deleteTable_tag = "deletetable";
    private static String getCandidate_tag = "getcandidate";
    private static String tableRequest_tag = "tablerequest";
    private static String tableResponse_tag = "tableresponse";
    private static String acceptCandidate_tag = "acceptcandidate";
    private static String declineCandidate_tag = "declinecandidate";
    private static String createPartida_tag="createpartida";
    private static String createMensajes_tag="createmensajes";
    private static String write_tag="write";
    private static String writeChat_tag="writechat";
    private static String writetwofields_tag = "writetwo";
    /**
     * Its text differs from the method name, so calls to read send the tag read2.
     */
    private static String read_tag="read2";
    private static String registerBegin_tag="registerbegin";
    private static String registerResult_tag="registerresult";
    private static String getMinVersion_tag="getminversion";

 
    // constructor
    public UserFunctions(){
        // Every request method dereferences jsonParser, so any added constructor must also set it.
        jsonParser = new JSONParser();
    }
 
    /**
     * function make Login Request
     * @param email
     * @param password
     * */


    public JSONObject loginUser2(String email, String password){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Sends the loginold tag with email and password as plain form fields. The JSONObject
        // comes back as the parser returned it, so callers must inspect it themselves.
        params.add(new BasicNameValuePair("tag", loginold_tag));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }
    public JSONObject loginUser(String user){

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Unlike loginUser2, this sends a single value under the key login and no password.
        params.add(new BasicNameValuePair("tag", login_tag));
        params.add(new BasicNameValuePair("login", user));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }
    public JSONObject getMinVersion(){

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The tag is the only parameter sent.
        params.add(new BasicNameValuePair("tag", getMinVersion_tag));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }

    public JSONObject sendTableRequest(String tableId, String candidateId){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // tableId and candidateId are passed as given. Nothing here checks them for null or empty
        // text.
        params.add(new BasicNameValuePair("tag", tableRequest_tag));
        params.add(new BasicNameValuePair("tableId", tableId));
        params.add(new BasicNameValuePair("candidateId", candidateId));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }

    public JSONObject getTableResponse(String tableId, String candidateId){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Sends the same two keys as sendTableRequest under a different tag, so a caller asks
        // about a request by passing the identical pair of ids.
        params.add(new BasicNameValuePair("tag", tableResponse_tag));
        params.add(new BasicNameValuePair("tableId", tableId));
        params.add(new BasicNameValuePair("candidateId", candidateId));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }

    public JSONObject getCandidate(String userId){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The lookup sends userId alone, whereas getTableResponse needs both a table id and a
        // candidate id.
        params.add(new BasicNameValuePair("tag", getCandidate_tag));
        params.add(new BasicNameValuePair("userId", userId));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }

    public JSONObject createUser(String user, String alias){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", createuser_tag));
        // The account value goes under login, the same key loginUser sends, and the display name
        // goes under alias.
        params.add(new BasicNameValuePair("login", user));
        params.add(new BasicNameValuePair("alias", alias));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }

    public JSONObject createTable(String userId, String numCards){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", createTable_tag));
        params.add(new BasicNameValuePair("userId", userId));
        // numCards is sent as a String, so callers convert any count first; for example, 40
        // becomes "40".
        params.add(new BasicNameValuePair("numCards",numCards));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }

    public JSONObject deleteTable(String tableId){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", deleteTable_tag));
        params.add(new BasicNameValuePair("tableId", tableId));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }
    public JSONObject createPartida(String numTable, String tableId, String userId,String candidateId,String numCards){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Combines both table identifiers, both player ids and the card count in one request. All
        // five are Strings and are added in argument order.
        params.add(new BasicNameValuePair("tag", createPartida_tag));
        params.add(new BasicNameValuePair("numTable", numTable));
        params.add(new BasicNameValuePair("tableId", tableId));
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("candidateId", candidateId));
        params.add(new BasicNameValuePair("numCards", numCards));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }
    public JSONObject createMensajes(String numTable, String partidaId){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Here the game id goes under the key partidaId. By contrast, write, writeChat,
        // writeTwoFields and read send it under idPartida, so the key name depends on the method.
        params.add(new BasicNameValuePair("tag", createMensajes_tag));
        params.add(new BasicNameValuePair("numTable", numTable));
        params.add(new BasicNameValuePair("partidaId", partidaId));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }

    public JSONObject getOpenTables(){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", getOpenTables_tag));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;

    }

    public JSONObject updateUserNick(String userId, String alias){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The new alias uses the same alias key as createUser, but the user is identified by
        // userId rather than login.
        params.add(new BasicNameValuePair("tag", updateUserNick_tag));
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("alias", alias));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;

    }
    public JSONObject registerBegin(String userId, String tableId){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Sends the user and table ids under the registerbegin tag, with no result values; those
        // go separately through registerResult.
        params.add(new BasicNameValuePair("tag", registerBegin_tag));
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("tableId", tableId));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;

    }
    public JSONObject registerResult(String userId, String win, String lost){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // win and lost are sent as two separate Strings, for example "1" and "0". Nothing here
        // checks that they are numeric or that they differ.
        params.add(new BasicNameValuePair("tag", registerResult_tag));
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("win", win));
        params.add(new BasicNameValuePair("lost", lost));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;

    }




    public JSONObject acceptCandidate(String tableId){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only tableId is sent. declineCandidate sends the same single key, so the tag alone tells
        // accepting from declining.
        params.add(new BasicNameValuePair("tag", acceptCandidate_tag));
        params.add(new BasicNameValuePair("tableId", tableId));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;

    }

    public JSONObject write(String numTable, String idPartida,String idPlayer, String message,String fieldToWrite){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // message goes under the key message and fieldToWrite under field. writeTwoFields sends
        // two such pairs in one request, as message1/field1 and message2/field2.
        params.add(new BasicNameValuePair("tag", write_tag));
        params.add(new BasicNameValuePair("numTable", numTable));
        params.add(new BasicNameValuePair("idPartida", idPartida));
        params.add(new BasicNameValuePair("idPlayer", idPlayer));
        params.add(new BasicNameValuePair("message", message));
        params.add(new BasicNameValuePair("field", fieldToWrite));

        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }

    public JSONObject writeChat(String numTable, String idPartida,String idPlayer, String message){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Uses the same keys as write, minus field, under the writechat tag.
        params.add(new BasicNameValuePair("tag", writeChat_tag));
        params.add(new BasicNameValuePair("numTable", numTable));
        params.add(new BasicNameValuePair("idPartida", idPartida));
        params.add(new BasicNameValuePair("idPlayer", idPlayer));
        params.add(new BasicNameValuePair("message", message));

        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }

    public JSONObject writeTwoFields(String numTable, String idPartida,String idPlayer, String message1, String fieldToWrite1,String message2, String fieldToWrite2){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Each message is paired with the field argument that follows it. Swapping arguments sends
        // a message under the wrong field key.
        params.add(new BasicNameValuePair("tag", writetwofields_tag));
        params.add(new BasicNameValuePair("numTable", numTable));
        params.add(new BasicNameValuePair("idPartida", idPartida));
        params.add(new BasicNameValuePair("idPlayer", idPlayer));
        params.add(new BasicNameValuePair("message1", message1));
        params.add(new BasicNameValuePair("field1", fieldToWrite1));
        params.add(new BasicNameValuePair("message2", message2));
        params.add(new BasicNameValuePair("field2", fieldToWrite2));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }

    public JSONObject read(String numTable, String idPartida,String idPlayer, String lastMessageRead){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // numTable, idPartida and idPlayer use the same keys as the write methods, so reads and
        // writes for one game pass matching values. lastMessageRead is forwarded as a String
        // without any check.
        params.add(new BasicNameValuePair("tag", read_tag));
        params.add(new BasicNameValuePair("numTable", numTable));
        params.add(new BasicNameValuePair("idPartida", idPartida));
        params.add(new BasicNameValuePair("idPlayer", idPlayer));
        params.add(new BasicNameValuePair("lastMessageRead", lastMessageRead));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }
    
    public JSONObject declineCandidate(String tableId){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", declineCandidate_tag));
        params.add(new BasicNameValuePair("tableId", tableId));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        return json;
    }
 
    /**
     * Function get Login status
     * */
    public boolean isUserLoggedIn(Context context){
        // Login state is taken from the local DatabaseHandler, not from the service. Any row count
        // above zero, such as 1, returns true, and zero returns false.
        DatabaseHandler db = new DatabaseHandler(context);
        int count = db.getRowCount();
        if(count > 0){
            // user logged in
            return true;
        }
        return false;
    }

    public boolean logoutUser(Context context){
        DatabaseHandler db = new DatabaseHandler(context);
        // resetTables is the only step before returning. The result is always true, so callers
        // cannot learn from it whether the reset worked.
        db.resetTables();
        return true;
    }
     
}
