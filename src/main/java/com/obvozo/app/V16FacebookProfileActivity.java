/*
 * Builds a social-style profile page: a header with cover image, round avatar, name, type and
 * city, presence and star rating, followed by text sections and navigation buttons. me() loads the
 * user's own profile from /me into the shared fields (displayName, city, type, interestsText,
 * lookingForText, seeks), and renderMyProfile then draws it from those fields. onlineProfile draws
 * another user's profile from a JSON object it is given. Both use addSocialHeader, which starts
 * separate requests for media, stars and, for other users only, presence, and fills in each view
 * as its reply arrives. Choosing a cover or avatar opens the system picker, and the picked image
 * is compressed, uploaded and followed by a fresh me() on success.
 */
package com.obvozo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class V16FacebookProfileActivity extends V15ProfileActivity {
    /**
     * These request codes tell avatar picks from cover picks in onActivityResult; any other code
     * goes to the superclass.
     */
    static final int REQ_AVATAR = 1616, REQ_COVER = 1617;

    /**
     * A required setup shows the own-profile page instead of the inherited setup flow; otherwise
     * the superclass runs with required set to false.
     */
    @Override void profileSetup(boolean required){ if(required) me(); else super.profileSetup(false); }
    @Override void home(){ me(); }

    @Override void me(){
        screen(true);
        // The loading label goes to the callback so it can be cleared there, and its attachment to
        // the window shows whether this screen is still displayed.
        TextView loading=txt("Caricamento profilo…",14,MUTED); root.addView(loading);
        // Only a 200 reply is used, and a parse error leaves the loading text on screen. Missing
        // name, city or type keep their current values, but interests and looking-for text reset
        // to empty and seeks is rebuilt from scratch. Nothing is drawn once another screen has
        // replaced this one.
        request("GET","/me",null,true,(code,body)->{ if(code!=200) return; try{ JSONObject o=new JSONObject(body).optJSONObject("profile"); if(o==null)return; displayName=o.optString("display_name",displayName); city=o.optString("city",city); type=o.optString("profile_type",type); interestsText=o.optString("interests_text",""); lookingForText=o.optString("looking_for_text",""); seeks.clear(); JSONArray a=o.optJSONArray("seeks"); if(a!=null)for(int i=0;i<a.length();i++)seeks.add(a.optString(i)); String bio=o.optString("bio",""); runOnUiThread(()->{ if(loading.isAttachedToWindow()) renderMyProfile(loading,bio); }); }catch(Exception ignored){} }); }

    /**
     * Runs on the UI thread after me() has refreshed the shared fields. It empties the loading
     * label instead of removing it, then adds the header, the edit buttons, any non-empty sections
     * and the navigation buttons.
     */
    void renderMyProfile(TextView loading,String bio){
        loading.setText("");
        addSocialHeader(currentUserId,displayName,type,city,true);
        root.addView(btn("🖼 Cambia copertina",false,v->pickProfileMedia("cover",REQ_COVER)));
        root.addView(btn("👤 Cambia foto profilo",false,v->pickProfileMedia("avatar",REQ_AVATAR)));
        root.addView(btn("📷 Aggiungi foto",true,v->pickPublicPhotos()));
        root.addView(btn("✎ Modifica informazioni e preferenze",false,v->editOnlineProfile()));
        if(!bio.isEmpty())root.addView(info("Chi siamo",bio));
        if(!interestsText.isEmpty())root.addView(info("Cosa ci piace",interestsText));
        if(!lookingForText.isEmpty())root.addView(info("Cosa cerchiamo",lookingForText));
        if(!seeks.isEmpty())root.addView(info("Profili che cerchiamo",String.join(" · ",seeks)));
        // Seeks is not part of this check, so a profile with only seeks shows both the seeks
        // section and this hint.
        if(bio.isEmpty()&&interestsText.isEmpty()&&lookingForText.isEmpty())root.addView(txt("Il profilo è ancora vuoto. Personalizzalo quando vuoi.",14,MUTED));
        root.addView(section("Esplora"));
        root.addView(btn("🔎 Scopri profili compatibili",true,v->browse()));
        root.addView(btn("💬 Chat",false,v->chats()));
        root.addView(btn("🔥 Preferenze per stasera",false,v->tonightSetup()));
        root.addView(btn("🔒 "+tr("Gallery privata"),false,v->manageHiddenGallery()));
        // The professional tools button needs an exact, case-sensitive match on the type.
        if("Professionista".equals(type)) root.addView(btn("💼 "+translateKey("pro_tools"),false,v->professionalTools()));
        // Exactly one of these two buttons is added: partner for business types, referral for all
        // others.
        root.addView(isBusinessType(type)?btn("🤝 "+translateKey("partner"),false,v->partnerScreen()):btn("🎟 "+translateKey("referral"),false,v->referralScreen()));
        root.addView(btn("👫 "+tr("Collega il partner"),false,v->coupleLinkScreen()));
        root.addView(btn("🔔 "+tr("Notifiche"),false,v->notificationsScreen()));
        root.addView(btn("★ "+tr("Premium"),false,v->premiumScreen()));
        root.addView(btn("🌐 "+tr("Lingua"),false,v->languageScreen()));
        root.addView(btn("🛡 "+tr("Blocchi"),false,v->blocksScreen()));
        root.addView(btn(tr("Esci"),false,v->logoutOnline()));
    }

    /**
     * The frame is 285dp tall with a 215dp cover. The 108dp avatar starts 160dp down, so it
     * overlaps the cover's lower 55dp and ends at 268dp. Each image has a placeholder stacked
     * above it in the same frame, and the placeholder is hidden only once a decoded image arrives.
     */
    void addSocialHeader(String userId,String name,String profileType,String cityName,boolean editable){
        FrameLayout wrap=new FrameLayout(this); LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(-1,dp(285)); wp.setMargins(0,0,0,dp(4)); wrap.setLayoutParams(wp);
        ImageView cover=new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); cover.setBackground(shape(BURG,GOLD,18)); wrap.addView(cover,new FrameLayout.LayoutParams(-1,dp(215)));
        TextView coverPlaceholder=txt(editable?"Tocca per aggiungere una copertina":"",14,CREAM); coverPlaceholder.setGravity(Gravity.CENTER); coverPlaceholder.setBackground(shape(BURG,GOLD,18)); coverPlaceholder.setLayoutParams(new FrameLayout.LayoutParams(-1,dp(215))); if(editable)coverPlaceholder.setOnClickListener(v->pickProfileMedia("cover",REQ_COVER)); wrap.addView(coverPlaceholder);
        ImageView avatar=new ImageView(this); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.setBackground(shape(BURG,GOLD,60)); FrameLayout.LayoutParams ap=new FrameLayout.LayoutParams(dp(108),dp(108)); ap.leftMargin=dp(18); ap.topMargin=dp(160); wrap.addView(avatar,ap);
        // The initial is upper-cased with the default locale, and "?" is used for a null or empty
        // name.
        TextView avatarPlaceholder=txt(name!=null&&!name.isEmpty()?name.substring(0,1).toUpperCase():"?",34,CREAM); avatarPlaceholder.setGravity(Gravity.CENTER); avatarPlaceholder.setBackground(shape(BURG,GOLD,60)); avatarPlaceholder.setLayoutParams(ap); if(editable)avatarPlaceholder.setOnClickListener(v->pickProfileMedia("avatar",REQ_AVATAR)); wrap.addView(avatarPlaceholder);
        root.addView(wrap);
        TextView title=heading(name==null||name.isEmpty()?"Nuovo profilo":name); title.setGravity(Gravity.CENTER); root.addView(title);
        TextView meta=txt((profileType==null?"":profileType)+(cityName==null||cityName.isEmpty()?"":" · "+cityName),14,GOLD); meta.setGravity(Gravity.CENTER); root.addView(meta);
        // On your own profile the status is fixed to Online; for other users loadPresence may
        // replace it later.
        TextView presence=txt(editable?"● Online":"● controllo stato…",14,editable?Color.parseColor("#45C46A"):MUTED); presence.setGravity(Gravity.CENTER); root.addView(presence);
        TextView stars=txt("☆☆☆☆☆  Nessuna valutazione",15,GOLD); stars.setGravity(Gravity.CENTER); root.addView(stars);
        // These requests are independent, so their replies can arrive in any order.
        loadHeaderMedia(userId,cover,coverPlaceholder,avatar,avatarPlaceholder); loadAnonymousStars(userId,stars); if(!editable)loadPresence(userId,presence);
    }

    /**
     * Decoding and circle cropping happen before runOnUiThread, with the cover capped at 1024 and
     * the avatar at 512. For example, a 3000x2000 cover gives 3000/1 and 3000/2=1500, both over
     * 1024, then 3000/4=750, so it is decoded with sample size 4. Replies are dropped if the
     * activity is finishing or destroyed, or the header is detached.
     */
    void loadHeaderMedia(String userId,ImageView cover,TextView coverPlaceholder,ImageView avatar,TextView avatarPlaceholder){
        if(userId==null||userId.isEmpty())return;
        request("GET","/profiles/"+userId+"/profile-media",null,false,(code,body)->{ if(code!=200)return; try{ JSONObject o=new JSONObject(body); JSONObject c=o.optJSONObject("cover"); JSONObject a=o.optJSONObject("avatar"); Bitmap cb=c==null?null:decodeHeaderImage(c.optString("data",""),1024); Bitmap ab=a==null?null:decodeHeaderImage(a.optString("data",""),512); Bitmap circular=ab==null?null:circleBitmap(ab); runOnUiThread(()->{ if(isFinishing()||isDestroyed()||!cover.isAttachedToWindow())return; if(cb!=null){cover.setImageBitmap(cb);coverPlaceholder.setVisibility(View.GONE);} if(circular!=null){avatar.setImageBitmap(circular);avatarPlaceholder.setVisibility(View.GONE);} }); }catch(Exception ignored){} }); }

    // Downsamples by powers of two until the longer side fits within max.
    Bitmap decodeHeaderImage(String data,int max){ try{ byte[] b=Base64.decode(data,Base64.DEFAULT); BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(b,0,b.length,o); int s=1; while(Math.max(o.outWidth,o.outHeight)/s>max)s*=2; o.inJustDecodeBounds=false; o.inSampleSize=s; return BitmapFactory.decodeByteArray(b,0,b.length,o); }catch(Exception e){return null;} }
    /**
     * Decodes at full size, returning null when the Base64 cannot be read, and BitmapFactory also
     * gives null for bytes it cannot decode.
     */
    Bitmap decodeImage(String data){ try{ byte[] b=Base64.decode(data,Base64.DEFAULT); return BitmapFactory.decodeByteArray(b,0,b.length); }catch(Exception e){return null;} }

    /**
     * Crops a centred square on the shorter side and paints it as a circle, leaving the corners
     * transparent. For example, 400x300 gives size 300 and an x offset of 50, and the circle has
     * radius 150.
     */
    Bitmap circleBitmap(Bitmap source){ int size=Math.min(source.getWidth(),source.getHeight()); Bitmap crop=Bitmap.createBitmap(source,(source.getWidth()-size)/2,(source.getHeight()-size)/2,size,size); Bitmap out=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888); Canvas c=new Canvas(out); Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); p.setShader(new BitmapShader(crop,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP)); c.drawCircle(size/2f,size/2f,size/2f,p); return out; }

    /**
     * A missing "online" field counts as offline. With no 200 reply, the label keeps its
     * "checking" text.
     */
    void loadPresence(String userId,TextView presence){ request("GET","/profiles/"+userId+"/presence",null,false,(code,body)->{ if(code!=200)return; try{ boolean online=new JSONObject(body).optBoolean("online",false); runOnUiThread(()->{ presence.setText(online?"● Online":"● Offline"); presence.setTextColor(Color.parseColor(online?"#45C46A":"#D34A4A")); }); }catch(Exception ignored){} }); }
    /**
     * A count of 0 keeps the "no rating" text whatever the average is. Otherwise the average is
     * formatted with Locale.US to one decimal, so 3.66 becomes "3.7/5".
     */
    void loadAnonymousStars(String userId,TextView starsView){ request("GET","/profiles/"+userId+"/stars",null,false,(code,body)->{ if(code!=200)return; try{ JSONObject o=new JSONObject(body); int count=o.optInt("count",0); double avg=o.optDouble("average",0); runOnUiThread(()->starsView.setText(count==0?"☆☆☆☆☆  Nessuna valutazione":stars(avg)+"  "+String.format(Locale.US,"%.1f",avg)+"/5 · "+count+" valutazioni anonime")); }catch(Exception ignored){} }); }

    /**
     * Draws another user's profile with a read-only header (no tap-to-change). The back link
     * returns to browse().
     */
    @Override void onlineProfile(String id,JSONObject profile,JSONObject tonight){
        screen(false); TextView back=txt("‹ "+tr("Scopri"),16,GOLD); back.setOnClickListener(x->browse()); root.addView(back);
        String name=profile.optString("display_name","Profilo");
        String profileCity=profile.optString("city","");
        addSocialHeader(id,name,profile.optString("profile_type",""),profileCity,false);
        String bio=profile.optString("bio",""); if(!bio.isEmpty())root.addView(info("Chi siamo",bio));
        String interests=profile.optString("interests_text",""); if(!interests.isEmpty())root.addView(info("Cosa ci piace",interests));
        String lookingFor=profile.optString("looking_for_text",""); if(!lookingFor.isEmpty())root.addView(info("Cosa cerchiamo",lookingFor));
        // The seeks section appears only for a non-empty array.
        JSONArray arr=profile.optJSONArray("seeks"); if(arr!=null&&arr.length()>0){ ArrayList<String> values=new ArrayList<>(); for(int i=0;i<arr.length();i++)values.add(arr.optString(i)); root.addView(info("Profili cercati",String.join(" · ",values))); }
        addPublicPhotos(id);
        // The tonight block is optional, and "Zona" is shown when it has no place.
        if(tonight!=null)root.addView(info("🔥 "+tr("Qui stasera"),tonight.optString("place","Zona")));
        // The reviews button appears only when the profile's "professional" flag is true.
        root.addView(btn("💬 "+tr("Messaggio"),true,v->startDirect(id,name))); root.addView(btn("♥ "+tr("Mostra interesse"),false,v->sendLike(id,name))); root.addView(btn("🤝 "+tr("Abbiamo fatto un incontro"),false,v->createEncounter(id,name))); root.addView(btn("🔒 "+tr("Richiedi gallery privata"),false,v->requestGallery(id))); root.addView(btn("🔑 "+tr("Inserisci codice gallery"),false,v->galleryCodeScreen(id,name))); root.addView(btn(tr("Apri gallery autorizzata"),false,v->viewRemoteGallery(id,name))); if(profile.optBoolean("professional",false))root.addView(btn("★ "+tr("Recensioni Professionista"),false,v->professionalReviews(id,name))); root.addView(btn(tr("Segnala profilo"),false,v->reportScreen(id,name))); root.addView(btn(tr("Blocca profilo"),false,v->blockUser(id,name)));
    }

    /**
     * Opens the system document picker limited to images; the chosen URI comes back to
     * onActivityResult under req.
     */
    void pickProfileMedia(String kind,int req){ Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*"); startActivityForResult(i,req); }
    /**
     * A cancelled pick, or a result with no URI, is ignored without any message.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ if(requestCode!=REQ_AVATAR&&requestCode!=REQ_COVER){super.onActivityResult(requestCode,resultCode,data);return;} if(resultCode!=RESULT_OK||data==null||data.getData()==null)return; uploadProfileMedia(data.getData(),requestCode==REQ_AVATAR?"avatar":"cover"); }

    /**
     * Runs on the net executor because compressToBase64 reads the picked URI. Any 2xx reply shows
     * a message for the kind and reloads me() to redraw the header. A failure to read or build the
     * body shows "unreadable image" and sends nothing.
     */
    void uploadProfileMedia(Uri uri,String kind){ net.execute(()->{ try{ String data=compressToBase64(uri); JSONObject body=new JSONObject(); body.put("kind",kind); body.put("mime","image/jpeg"); body.put("data",data); request("POST","/me/profile-media",body,true,(code,response)->runOnUiThread(()->{ Toast.makeText(this,code>=200&&code<300?"avatar".equals(kind)?"Foto profilo aggiornata":"Copertina aggiornata":"Foto non salvata",Toast.LENGTH_SHORT).show(); if(code>=200&&code<300)me(); })); }catch(Exception e){runOnUiThread(()->Toast.makeText(this,"Immagine non leggibile",Toast.LENGTH_SHORT).show());} }); }
}
