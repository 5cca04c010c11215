/*
 * Builds the nearby-and-travel hub screen as one scroll of sections: a private radar of nearby
 * profiles, a list of nearby profiles, an embedded street map of the profile's area, registered
 * venues, and travel blocks. Each loader first fills its section with a placeholder or status
 * text, runs a request or geocoder lookup off the UI thread, then swaps in results with
 * runOnUiThread. The area text from mapAreaQuery feeds both the embedded map and the external map
 * intents, and venue rows reuse openMapQuery. Radar markers are placed only after the map view has
 * been laid out, and each avatar arrives later, replacing its letter glyph.
 */
package com.obvozo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the parent travel activity, overriding travelHub and calling the parent's loadNearby for
 * the plain list.
 */
public class V191NearbyMapActivity extends V19NearbyTravelActivity {
  @Override void travelHub() {
    screen(false);
    TextView back=txt("‹ Home",16,GOLD); back.setOnClickListener(v->home()); root.addView(back);
    root.addView(heading("🗺 Mappa vicini & Viaggi"));
    root.addView(txt("Le fotine mostrano chi ha scelto di condividere la distanza. La distanza è approssimata e la posizione sul radar non indica il punto GPS reale.",13,MUTED));
    root.addView(btn("📡 Attiva / aggiorna la mia distanza",true,v->enableNearbyLocation()));
    root.addView(btn("Nascondimi dai profili vicini",false,v->disableNearby()));
    root.addView(section("Radar privato dei profili vicini"));
    TextView status=txt("Attiva la tua distanza per vedere i profili compatibili che hanno scelto di condividerla.",13,MUTED); root.addView(status);
    // The radar frame is a fixed 360dp tall, and clipping is turned off so children drawn past the
    // frame edges stay visible.
    FrameLayout map=new FrameLayout(this); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-1,dp(360)); mp.setMargins(0,dp(8),0,dp(12)); map.setLayoutParams(mp); map.setClipChildren(false); map.setBackground(shape(Color.parseColor("#151111"),Color.parseColor("#6B5137"),20));
    // addRadarChrome runs before loadNearbyMap, so the grid and "TU" badge are added first and the
    // markers, added later, sit on top of them.
    map.setOnClickListener(v->openExternalAreaMap()); root.addView(map); addRadarChrome(map); loadNearbyMap(map,status);
    root.addView(txt("Tocca una fotina per aprire il profilo. Il radar mostra soltanto profili compatibili con condivisione attiva; la direzione è volutamente alterata per proteggere la privacy.",12,MUTED));

    root.addView(section("Elenco vicini"));
    LinearLayout nearby=v(); root.addView(nearby); super.loadNearby(nearby);

    root.addView(section("Mappa reale della zona"));
    TextView mapStatus=txt("Carico la mappa della tua zona…",13,MUTED); root.addView(mapStatus);
    // JavaScript and DOM storage are enabled so the embedded map page can run its interactive
    // viewer.
    WebView areaMap=new WebView(this); areaMap.setBackgroundColor(Color.parseColor("#151111")); areaMap.getSettings().setJavaScriptEnabled(true); areaMap.getSettings().setDomStorageEnabled(true);
    LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(-1,dp(300)); ap.setMargins(0,dp(8),0,dp(8)); areaMap.setLayoutParams(ap); root.addView(areaMap); loadRealAreaMap(areaMap,mapStatus);
    root.addView(btn("🗺 Apri la mappa",false,v->openExternalAreaMap()));

    root.addView(section("Locali e hotel registrati")); LinearLayout venues=v(); root.addView(venues); loadRegisteredVenues(venues);
    root.addView(section("✈️ Il mio viaggio")); LinearLayout myTravel=v(); root.addView(myTravel); loadMyTravel(myTravel);
    root.addView(section("✈️ In arrivo nella zona Home")); LinearLayout arrivals=v(); root.addView(arrivals); loadTravelArrivals(arrivals);
  }
  /**
   * Returns an empty string when fullLocation gives the "not set" text; otherwise it turns the " ·
   * " separators into commas for geocoding and search.
   */
  String mapAreaQuery(){ String z=fullLocation(country,province,city); return "zona non impostata".equals(z)?"":z.replace(" · ",", "); }
  void loadRealAreaMap(WebView web,TextView status){
    // With no area set, the WebView is hidden rather than left blank.
    String q=mapAreaQuery(); if(q.isEmpty()){status.setText("Imposta Paese e città nel profilo per vedere la mappa reale."); web.setVisibility(View.GONE); return;}
    // The lookup asks the platform Geocoder for at most one match and runs on the net executor
    // because it may block; no match only updates the status.
    net.execute(()->{try{List<Address> addresses=new Geocoder(this,Locale.getDefault()).getFromLocationName(q,1); if(addresses==null||addresses.isEmpty()){runOnUiThread(()->status.setText("Non riesco a localizzare questa zona."));return;}
      // The box spans ±0.12 degrees around the match in min-lon, min-lat, max-lon, max-lat order,
      // with "%2C" as encoded commas; for lat 45.0 and lon 9.0 that gives 8.88,44.88,9.12,45.12
      // plus a marker at 45.0,9.0.
      double lat=addresses.get(0).getLatitude(),lon=addresses.get(0).getLongitude(); String url="https://www.openstreetmap.org/export/embed.html?bbox="+(lon-.12)+"%2C"+(lat-.12)+"%2C"+(lon+.12)+"%2C"+(lat+.12)+"&layer=mapnik&marker="+lat+"%2C"+lon;
      runOnUiThread(()->{status.setText("Mappa reale · "+q+" · posizione del profilo, non GPS preciso"); web.loadUrl(url);});
    }catch(Exception e){runOnUiThread(()->status.setText("Mappa momentaneamente non disponibile."));}});
  }
  /**
   * Shows a toast instead of opening anything when no area is set.
   */
  void openExternalAreaMap(){String q=mapAreaQuery(); if(q.isEmpty()){Toast.makeText(this,"Imposta prima Paese e città nel profilo",Toast.LENGTH_LONG).show();return;} openMapQuery(q);}
  /**
   * Prefers any app that handles a geo: URI; if none resolves, it opens the OpenStreetMap search
   * page in a browser, and if starting either fails it shows a toast.
   */
  void openMapQuery(String q){try{Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q="+Uri.encode(q))); if(i.resolveActivity(getPackageManager())!=null)startActivity(i); else startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.openstreetmap.org/search?query="+Uri.encode(q))));}catch(Exception e){Toast.makeText(this,"Non trovo un'app per aprire la mappa",Toast.LENGTH_LONG).show();}}
  /**
   * Shows at most 30 venues and skips entries that are not objects; "hotel" and "resort" in any
   * letter case get the hotel icon, and tapping a row searches the map for the name plus the area
   * when one is given.
   */
  void loadRegisteredVenues(LinearLayout target){target.removeAllViews();target.addView(txt("Cerco locali realmente registrati…",13,MUTED)); request("GET","/venues",null,false,(c,b)->{if(c!=200){runOnUiThread(()->{target.removeAllViews();target.addView(txt("Locali non disponibili al momento",13,MUTED));});return;}try{JSONArray list=new JSONArray(b); runOnUiThread(()->{target.removeAllViews(); if(list.length()==0){target.addView(txt("Nessun locale o hotel registrato in Velvetia al momento. Non mostriamo attività inventate.",13,MUTED));return;} for(int i=0;i<Math.min(30,list.length());i++){JSONObject o=list.optJSONObject(i); if(o==null)continue; String name=o.optString("name","Locale"),area=o.optString("area",""),cat=o.optString("category","club"); target.addView(row("hotel".equalsIgnoreCase(cat)||"resort".equalsIgnoreCase(cat)?"🏨":"📍",name,(area.isEmpty()?"Zona non indicata":area)+" · "+cat,v->openMapQuery(name+(area.isEmpty()?"":" "+area)))); }});
  }catch(Exception e){runOnUiThread(()->{target.removeAllViews();target.addView(txt("Locali non disponibili al momento",13,MUTED));});}}); }

  /**
   * The grid view draws seven vertical and seven horizontal lines a seventh of the size apart,
   * four rings at 25, 50, 75 and 100 percent of a radius of 0.39 times the shorter side, and two
   * thick slanted lines that both pass through the centre. The distance labels use fixed dp top
   * offsets rather than values taken from the drawn radius.
   */
  void addRadarChrome(FrameLayout map){View grid=new View(this){final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);@Override protected void onDraw(Canvas c){super.onDraw(c);float cx=getWidth()/2f,cy=getHeight()/2f,r=Math.min(getWidth(),getHeight())*.39f;p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1));p.setColor(Color.parseColor("#3D3128"));for(int i=-3;i<=3;i++){c.drawLine(cx+i*getWidth()/7f,0,cx+i*getWidth()/7f,getHeight(),p);c.drawLine(0,cy+i*getHeight()/7f,getWidth(),cy+i*getHeight()/7f,p);}p.setColor(Color.parseColor("#7A6249"));p.setStrokeWidth(dp(1));c.drawCircle(cx,cy,r*.25f,p);c.drawCircle(cx,cy,r*.5f,p);c.drawCircle(cx,cy,r*.75f,p);c.drawCircle(cx,cy,r,p);p.setColor(Color.parseColor("#5C4936"));p.setStrokeWidth(dp(3));c.drawLine(0,cy*.55f,getWidth(),cy*1.45f,p);c.drawLine(cx*.35f,0,cx*1.65f,getHeight(),p);}};grid.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));map.addView(grid);TextView youLabel=txt("TU",11,Color.parseColor("#17110C"));youLabel.setGravity(Gravity.CENTER);youLabel.setTypeface(null,Typeface.BOLD);youLabel.setBackground(shape(GOLD,GOLD,50));FrameLayout.LayoutParams youLp=new FrameLayout.LayoutParams(dp(48),dp(48));youLp.gravity=Gravity.CENTER;youLabel.setLayoutParams(youLp);map.addView(youLabel);String[] km={"~5 km","~15 km","~30 km","~50 km"};int[] tops={205,158,108,48};for(int i=0;i<km.length;i++){TextView t=txt(km[i],9,Color.parseColor("#AA8E69"));FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(dp(52),dp(20));tp.leftMargin=dp(8);tp.topMargin=dp(tops[i]);t.setLayoutParams(tp);map.addView(t);}}
  /**
   * An empty list, a non-200 code and a parse error each only set the status text. Markers are
   * added through map.post so the frame has its real width and height before positions are
   * computed. The count shown is the full list length, while at most 12 markers are drawn.
   */
  void loadNearbyMap(FrameLayout map,TextView status){request("GET","/nearby?radius=50",null,true,(c,b)->{if(c!=200){runOnUiThread(()->status.setText("Mappa vicini non disponibile"));return;}try{JSONArray list=new JSONArray(b);runOnUiThread(()->{if(list.length()==0)status.setText("Nessun profilo compatibile ha condiviso la distanza nelle ultime 12 ore. Attiva la tua distanza e riprova quando anche altri profili la condividono.");else{status.setText(list.length()+" profili compatibili entro circa 50 km");map.post(()->addNearbyMarkers(map,list));}});}catch(Exception e){runOnUiThread(()->status.setText("Mappa vicini non disponibile"));}});}
  /**
   * The angle is a deterministic value from 0 to 359 degrees, built from the user id hash and the
   * list index, not a real bearing. The radius scales distance over 50 km, clamped to 0.2 to 1,
   * into 18–100 percent of max: 25 km gives 0.59 of max, while 5 km, clamped to 0.2, gives 0.344.
   * Distances under 2 km show as 2, and a missing distance counts as 5. Positions are clamped to
   * stay 4dp inside the frame. Tapping a marker opens the profile by its id.
   */
  void addNearbyMarkers(FrameLayout map,JSONArray list){int n=Math.min(12,list.length());int mw=dp(82),mh=dp(86);float cx=map.getWidth()/2f,cy=map.getHeight()/2f,max=Math.min(map.getWidth()-mw,map.getHeight()-mh)*.4f;for(int i=0;i<n;i++){JSONObject o=list.optJSONObject(i);if(o==null)continue;String id=o.optString("user_id","");String name=o.optString("display_name","Profilo");String type=o.optString("profile_type","");int km=Math.max(2,o.optInt("distance_km",5));long h=(0x7fffffffL&(id.hashCode()*1103515245L+i*7919L))%360L;double a=h*Math.PI/180.0;float r=max*(.18f+Math.max(.2f,Math.min(1f,km/50f))*.82f);float x=cx+(float)Math.cos(a)*r-mw/2f;float y=cy+(float)Math.sin(a)*r-mh/2f;x=Math.max(dp(4),Math.min(map.getWidth()-mw-dp(4),x));y=Math.max(dp(4),Math.min(map.getHeight()-mh-dp(4),y));FrameLayout marker=new FrameLayout(this);FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(mw,mh);p.leftMargin=(int)x;p.topMargin=(int)y;marker.setLayoutParams(p);marker.setOnClickListener(v->openRemoteProfile(id));ImageView iv=new ImageView(this);iv.setScaleType(ImageView.ScaleType.CENTER_CROP);iv.setBackground(shape(BURG,GOLD,50));FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(dp(54),dp(54));ip.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;iv.setLayoutParams(ip);marker.addView(iv);TextView glyph=txt(name.isEmpty()?"?":name.substring(0,1).toUpperCase(),20,CREAM);glyph.setGravity(Gravity.CENTER);glyph.setBackground(shape(BURG,GOLD,50));glyph.setLayoutParams(ip);marker.addView(glyph);TextView label=txt(name+" · ~"+km+" km",10,CREAM);label.setGravity(Gravity.CENTER);label.setSingleLine(true);label.setEllipsize(TextUtils.TruncateAt.END);label.setBackground(shape(Color.parseColor("#7A2B2B"),GOLD,12));FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-1,dp(26));lp.gravity=Gravity.BOTTOM;label.setLayoutParams(lp);marker.addView(label);if(!type.isEmpty())marker.setContentDescription(name+", "+type+", circa "+km+" chilometri");map.addView(marker);loadMapAvatar(id,iv,glyph);}}
  /**
   * An empty id, a non-200 code, a missing avatar or an image that fails to decode leaves the
   * letter glyph showing. Decoding and cropping run in the callback, and only setting the bitmap
   * and hiding the glyph happen on the UI thread.
   */
  void loadMapAvatar(String id,ImageView iv,TextView glyph){if(id==null||id.isEmpty())return;request("GET","/profiles/"+id+"/profile-media",null,false,(c,b)->{if(c!=200)return;try{JSONObject avatar=new JSONObject(b).optJSONObject("avatar");if(avatar!=null){Bitmap img=decodeImage(avatar.optString("data",""));if(img!=null){Bitmap round=circleBitmap(img);runOnUiThread(()->{iv.setImageBitmap(round);glyph.setVisibility(View.GONE);});}}}catch(Exception ignored){}});}
}
