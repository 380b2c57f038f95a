package com.callavia.android.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An editorial asset, as Gson reads it from the webservice.
 */
public class Article {
  @SerializedName("section_tags")
  private List<String> sectionTags = new ArrayList<>();

  public List<String> getSectionTags() {
    return sectionTags;
  }
}
