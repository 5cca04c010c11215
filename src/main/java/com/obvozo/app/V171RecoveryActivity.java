/*
 * Replaces me() so that a failed profile load is handled instead of leaving the loading text on
 * screen. A 401 reply or a missing profile clears the saved session and returns to sign-in. Other
 * failures show an error with retry and sign-in buttons. It also reads the country field before
 * drawing the page with renderMyProfileWithCountry.
 */
package com.obvozo.app;

import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Se /me risponde 401 o senza profilo ("profile":null), la sessione salvata viene azzerata
 * e si torna alla schermata di accesso. */
public class V171RecoveryActivity extends V17InternationalSearchActivity {
    @Override void me(){
        screen(true); TextView loading=txt("Caricamento profilo…",14,MUTED); root.addView(loading);
        request("GET","/me",null,true,(code,body)->{
            if(code==401){ runOnUiThread(()->recoverSession("La sessione è scaduta. Accedi di nuovo.")); return; }
            // Any other non-200 status, including 0, goes to the error view.
            if(code!=200){ runOnUiThread(()->showProfileLoadError(loading,code)); return; }
            try{
                JSONObject profile=new JSONObject(body).optJSONObject("profile");
                if(profile==null){ runOnUiThread(()->recoverSession("Il profilo non è più presente sul server di prova. Accedi di nuovo.")); return; }
                // Missing name, city, country or type keep their current values; interests and
                // looking-for reset to empty, and seeks is rebuilt.
                displayName=profile.optString("display_name",displayName); city=profile.optString("city",city); country=profile.optString("country",country); type=profile.optString("profile_type",type); interestsText=profile.optString("interests_text",""); lookingForText=profile.optString("looking_for_text",""); seeks.clear(); JSONArray arr=profile.optJSONArray("seeks"); if(arr!=null)for(int i=0;i<arr.length();i++)seeks.add(arr.optString(i));
                String bio=profile.optString("bio",""); runOnUiThread(()->renderMyProfileWithCountry(loading,bio));
            }catch(Exception e){ runOnUiThread(()->showProfileLoadError(loading,-1)); }
        });
    }
    /**
     * Clears the token and user id both in memory and in the "obvozo_online" preferences, getting
     * the preferences first if not yet loaded.
     */
    void recoverSession(String message){ token=""; currentUserId=""; if(prefs==null)prefs=getSharedPreferences("obvozo_online",MODE_PRIVATE); prefs.edit().remove("token").remove("user_id").apply(); Toast.makeText(this,message,Toast.LENGTH_LONG).show(); authScreen(false); }
    /**
     * Code 0 shows "unreachable", and -1 (a parse failure) shows the generic text with no number;
     * for example, 500 gives "… · errore 500". Retry calls me(), which builds the screen again.
     */
    void showProfileLoadError(TextView loading,int code){ loading.setText(code==0?"Server momentaneamente non raggiungibile":"Non riesco a caricare il profilo"+(code>0?" · errore "+code:"")); root.addView(btn("Riprova",true,v->me())); root.addView(btn("Torna ad Accedi",false,v->recoverSession("Accedi di nuovo per continuare."))); }
}
