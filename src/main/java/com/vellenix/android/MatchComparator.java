/*
 * Orders GameItems by league rank from MatchRepository.leagueRank, lowest first. Leagues with the
 * same rank, such as two unknown leagues at 100, compare equal, and wrapping comparators then
 * decide their order.
 */
package com.vellenix.android;

import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

public final class MatchComparator implements Comparator {
  public MatchComparator(){
  }
  @Override
  public final int compare(Object object,Object other){
    GameItem first = (GameItem)object;
    MatchRepository repository = MatchRepository.instance;
    return ComparisonsKt.compareValues(MatchRepository.rankOf(repository, first.getLeague()), MatchRepository.rankOf(repository, ((GameItem)other).getLeague()));
  }
}
