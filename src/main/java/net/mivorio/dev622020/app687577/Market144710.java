package net.mivorio.dev622020.app687577;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market144710 {
  public void runIntent(Context context){
    String link;
    Resources res = context.getApplicationContext().getResources();
    link = res.getString(R.string.Market144710_sublink);
    if (StoreLinks.isAmazonBuild()) {
      String asin = StoreLinks.getAmazonAsin(link);
      // An empty ID shows a toast instead of opening anything.
      if (asin.length() > 0) {
        StoreLinks.openMarketLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
      } else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    } else if (StoreLinks.isAlternateMarketBuild()){
      String uri = StoreLinks.getAlternateMarketUri(context, link);
      // A null or empty URI means no store is opened, with no message.
      if (uri != null && !uri.equals("")){
        StoreLinks.openMarketLink(context, uri, uri);
      }
    } else {
      String primaryUri = "market://" + link;
      String secondaryUri;
      if (link.startsWith("details?") || link.startsWith("developer?")){
        secondaryUri = "http://play.google.com/store/apps/" + link;
      } else if (link.startsWith("dev?")){
        secondaryUri = "https://play.google.com/store/apps/" + link;
      } else {
        secondaryUri = "http://play.google.com/store/" + link;
      }
      StoreLinks.openMarketLink(context, primaryUri, secondaryUri);
    }
  }
}
