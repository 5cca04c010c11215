/*
 * Adds a login screen, private video uploads and a remote gallery viewer on top of the base
 * activity. Login posts the credentials, stores the returned token and profile, then moves on to
 * me(). Uploading a video goes from the document picker, through onActivityResult, to a Base64
 * upload on the net executor. Viewing someone's gallery fetches their items and shows each one as
 * an image or an inline video, depending on its mime type.
 */
package com.obvozo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accesso in una schermata unica e video nella Gallery privata autorizzata.
 */
public class V14MediaActivity extends V14ObvozoActivity {
    /**
     * Request code that onActivityResult uses to tell the video picker's result apart from results
     * the superclass handles.
     */
    static final int REQ_PRO_VIDEO = 1414;

    @Override
    void authScreen(boolean login) {
        // Only the false case builds this custom sign-in screen; true is left to the superclass.
        if (login) { super.authScreen(true); return; }
        screen(false);
        TextView back = txt("‹ "+tr("Indietro"), 16, GOLD); back.setOnClickListener(v -> welcome()); root.addView(back);
        root.addView(heading(tr("Accedi")));
        root.addView(txt("Inserisci email e password. Quando tocchi Accedi vedrai subito lo stato della connessione.", 14, MUTED));
        EditText email = input("Email", currentEmail); root.addView(email);
        EditText password = input("Password", ""); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); password.setImeOptions(EditorInfo.IME_ACTION_DONE); root.addView(password);
        TextView status = txt("Pronto", 14, MUTED); root.addView(status);
        // The click lambda needs the button it is being created with, so it reads it from this
        // one-element array, which is filled before any click can happen.
        Button[] buttonRef = new Button[1];
        Button loginBtn = btn("Accedi", true, v -> attemptLogin(email.getText().toString().trim(), password.getText().toString(), status, buttonRef[0]));
        buttonRef[0] = loginBtn;
        root.addView(loginBtn);
        // Pressing Done on the keyboard goes through the same path as tapping Accedi.
        password.setOnEditorActionListener((v,actionId,event) -> { if(actionId==EditorInfo.IME_ACTION_DONE){ loginBtn.performClick(); return true;} return false; });
        // Fills in the demo account and then submits it through the normal login button.
        root.addView(btn("Entra come Demo 1", false, v -> { email.setText("demo1@app.example"); password.setText("DEMO_PASSWORD"); loginBtn.performClick(); }));
    }

    void attemptLogin(String email, String password, TextView status, Button loginButton){
        // The email is already trimmed and the password is not; a 5-character password such as
        // "abc12" stops here without any request.
        if(email.isEmpty()||password.length()<6){ status.setText("Inserisci email e password valida"); Toast.makeText(this,"Inserisci email e password valida",Toast.LENGTH_SHORT).show(); return; }
        // The button is disabled while the request is in flight and re-enabled at the start of
        // every response, so taps do not send duplicate logins.
        status.setText("Connessione in corso…"); status.setTextColor(GOLD); if(loginButton!=null) loginButton.setEnabled(false); Toast.makeText(this,"Tentativo di accesso…",Toast.LENGTH_SHORT).show();
        JSONObject body = new JSONObject(); try { body.put("email", email); body.put("password", password); } catch(Exception ignored) {}
        // The response handler touches views, so all of it is moved onto the UI thread.
        request("POST","/auth/login",body,false,(code,response)->runOnUiThread(()->{
            if(loginButton!=null) loginButton.setEnabled(true);
            // The token, user id and email go to the obvozo_online preferences, which are
            // created here if not yet opened, before the app moves on to me().
            if(code>=200&&code<300){ try{JSONObject data=new JSONObject(response); token=data.getString("token"); JSONObject user=data.optJSONObject("user"); currentUserId=user!=null?user.optString("id",""):""; currentEmail=user!=null?user.optString("email",email):email; JSONObject profile=data.optJSONObject("profile"); if(profile!=null){displayName=profile.optString("display_name",displayName);city=profile.optString("city",city);type=profile.optString("profile_type",type);} if(prefs==null)prefs=getSharedPreferences("obvozo_online",MODE_PRIVATE); prefs.edit().putString("token",token).putString("user_id",currentUserId).putString("email",currentEmail).apply(); saveState(); status.setText("✓ Accesso effettuato"); Toast.makeText(this,"Accesso effettuato",Toast.LENGTH_LONG).show(); me(); }catch(Exception e){status.setText("Risposta server non valida"); Toast.makeText(this,"Errore nella risposta del server",Toast.LENGTH_LONG).show();} return; }
            // A code of 0 is treated as no connection at all, not as an HTTP status.
            if(code==0){status.setText("Server non raggiungibile"); Toast.makeText(this,"Server non raggiungibile",Toast.LENGTH_LONG).show(); return;}
            if(code==401){status.setText("Email o password non corrette"); Toast.makeText(this,"Email o password non corrette",Toast.LENGTH_LONG).show(); return;}
            // Any other status, for example 500, is shown with its number as "errore 500".
            status.setText("Accesso non riuscito · errore "+code); Toast.makeText(this,"Accesso non riuscito ("+code+")",Toast.LENGTH_LONG).show();
        }));
    }


    @Override
    void professionalTools(){
        super.professionalTools();
        // The extra info row appears only for the exact profile type "Professionista".
        if("Professionista".equals(type)) root.addView(info("Video privati","Inclusi nella Gallery privata per tutti i profili."));
    }

    @Override
    void manageHiddenGallery(){
        // The superclass builds the gallery screen first; the video button and the note are then
        // appended below it.
        super.manageHiddenGallery(); root.addView(btn("🎬 Aggiungi video",false,v->pickProfessionalVideo()));
        root.addView(txt("Foto e video privati sono disponibili per tutti i profili. I video restano nella Gallery privata.",12,MUTED));
    }

    void pickProfessionalVideo(){ Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("video/*"); startActivityForResult(i,REQ_PRO_VIDEO); }

    /**
     * Other request codes go to the superclass; a cancelled pick or an empty result is dropped
     * without a message.
     */
    @Override
    protected void onActivityResult(int req,int res,Intent data){ if(req!=REQ_PRO_VIDEO){super.onActivityResult(req,res,data); return;} if(res!=RESULT_OK||data==null||data.getData()==null)return; uploadProfessionalVideo(data.getData()); }

    void uploadProfessionalVideo(Uri uri){
        // Runs on the net executor. A missing or non-video mime type falls back to video/mp4. The
        // 6,500,000-byte cap applies to raw bytes, and Base64 grows that to at most 8,666,668
        // characters. Any failure, whether reading, size or JSON, ends in the same toast. On
        // success the gallery screen is rebuilt.
        net.execute(()->{try{String mime=getContentResolver().getType(uri); if(mime==null||!mime.startsWith("video/"))mime="video/mp4"; String b64=videoToBase64(uri,6_500_000); JSONObject body=new JSONObject(); body.put("mime",mime); body.put("data",b64); body.put("private",true); request("POST","/gallery/items",body,true,(c,r)->runOnUiThread(()->{ if(c>=200&&c<300){Toast.makeText(this,"Video caricato",Toast.LENGTH_SHORT).show(); manageHiddenGallery();} else Toast.makeText(this,"Video non caricato",Toast.LENGTH_LONG).show();}));}catch(Exception e){runOnUiThread(()->Toast.makeText(this,"Video troppo grande o non leggibile",Toast.LENGTH_LONG).show());}});
    }

    /**
     * Reads in 64 KiB chunks and checks the running total before writing each chunk, so a file of
     * exactly max bytes passes and max+1 fails. NO_WRAP keeps line breaks out of the JSON string.
     */
    String videoToBase64(Uri uri,int max)throws Exception{ ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[65536]; int n,t=0; try(InputStream in=getContentResolver().openInputStream(uri)){ if(in==null)throw new IOException("video"); while((n=in.read(b))!=-1){t+=n; if(t>max)throw new IOException("video_too_large"); out.write(b,0,n);} } return Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP); }

    /**
     * Builds the screen, then fetches the owner's items. A 403 shows the locked message. On 200,
     * items without a mime type count as image/jpeg. Video bytes go to the cache file
     * "sb_"+id+".mp4", or the item index if there is no id; an id that would place the file
     * outside the cache directory fails the canonical-parent check. A failure on one item skips
     * just that item. The photo counter goes up before decoding, so an undecodable image is still
     * counted.
     */
    @Override
    void viewRemoteGallery(String id,String name){ screen(false); TextView b=txt("‹ "+tr("Profilo"),16,GOLD); b.setOnClickListener(v->openRemoteProfile(id)); root.addView(b); root.addView(heading("Gallery di "+name)); TextView st=txt("Verifica autorizzazione…",14,MUTED); root.addView(st); request("GET","/gallery/"+id+"/items",null,true,(c,r)->{ if(c==403){runOnUiThread(()->st.setText("Gallery bloccata: chiedi l'autorizzazione al proprietario.")); return;} if(c==200)try{JSONArray a=new JSONArray(r); runOnUiThread(()->{ int ph=0,vi=0; for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i); if(o==null)continue; String mime=o.optString("mime","image/jpeg"); try{byte[] b2=Base64.decode(o.optString("data",""),Base64.DEFAULT); if(mime.startsWith("video/")){vi++; File cacheDir=getCacheDir(); File f=new File(cacheDir,"sb_"+o.optString("id",String.valueOf(i))+".mp4"); if(!cacheDir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile()))throw new IOException("video"); try(FileOutputStream fo=new FileOutputStream(f)){fo.write(b2);} VideoView v=new VideoView(this); MediaController mc=new MediaController(this); mc.setAnchorView(v); v.setMediaController(mc); v.setVideoURI(android.net.Uri.fromFile(f)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(240)); lp.setMargins(0,dp(6),0,dp(10)); v.setLayoutParams(lp); root.addView(v); } else {ph++; Bitmap bmp=BitmapFactory.decodeByteArray(b2,0,b2.length); if(bmp!=null){ImageView iv=new ImageView(this); iv.setImageBitmap(bmp); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(220)); lp.setMargins(0,dp(6),0,dp(6)); iv.setLayoutParams(lp); root.addView(iv);}}}catch(Exception ignored){} } st.setText(ph+" foto · "+vi+" video autorizzati");}); }catch(Exception ignored){} else runOnUiThread(()->st.setText("Gallery non disponibile. Riprova."));}); }
}
