/*
 * Stand-in for the dynatree jQuery plugin, which no package registry serves. It holds only what
 * the page from TreeServlet calls, on the jQuery 1.3.2 API: $(...).dynatree(options) renders
 * options.children as nested lists, a title click calls options.onClick and then activates the
 * node and opens or closes a folder, persist keeps the active node and the open folders in cookies
 * through $.cookie, and options.onPostInit is called with the tree once it is built.
 */
(function($){

  function DynaTree(opts)
  {
    this.options = opts;
    this.activeNode = null;
    this.nodes = {};
  }

  DynaTree.prototype.reactivate = function()
  {
    if( this.activeNode )
      this.activeNode.span.addClass("ui-dynatree-active");
  };

  DynaTree.prototype.save = function()
  {
    var id = this.options.cookieId, open = [];
    if( !this.options.persist )
      return;
    $.each(this.nodes, function(key, node){
      if( node.expanded )
        open.push(key);
    });
    $.cookie(id+"-active", this.activeNode ? this.activeNode.key : "");
    $.cookie(id+"-expand", open.join(","));
  };

  // Each node gets a key from its position, "1.2" being the second child of the first node.
  DynaTree.prototype.render = function(list, ul, prefix, open)
  {
    var tree = this;
    $.each(list || [], function(i, data){
      var node = { tree: tree, data: data, key: prefix + (i+1) };
      var li = $("<li></li>").appendTo(ul);
      node.span = $("<span class='ui-dynatree-node'></span>").appendTo(li);
      var a = $("<a href='#'></a>").text(data.title).appendTo(node.span);
      tree.nodes[node.key] = node;
      if( data.isFolder )
      {
        node.span.addClass("ui-dynatree-folder");
        node.ul = $("<ul></ul>").appendTo(li);
        node.expanded = open ? $.inArray(node.key, open) >= 0 : !!data.expand;
        if( !node.expanded )
          node.ul.hide();
        tree.render(data.children, node.ul, node.key + ".", open);
      }
      a.click(function(evt){
        if( tree.options.onClick && tree.options.onClick.call(tree, node, evt) === false )
          return false;
        if( tree.activeNode )
          tree.activeNode.span.removeClass("ui-dynatree-active");
        tree.activeNode = node;
        node.span.addClass("ui-dynatree-active");
        if( node.ul )
        {
          node.expanded = !node.expanded;
          node.ul.toggle();
        }
        tree.save();
        return false;
      });
    });
  };

  $.fn.dynatree = function(options)
  {
    var opts = $.extend({ persist: false, cookieId: "dynatree" }, options);
    return this.each(function(){
      var tree = new DynaTree(opts), open = null, active = null;
      if( opts.persist && $.cookie(opts.cookieId+"-expand") != null )
      {
        open = $.cookie(opts.cookieId+"-expand").split(",");
        active = $.cookie(opts.cookieId+"-active");
      }
      var div = $("<div class='ui-dynatree-container'></div>").appendTo(this);
      tree.render(opts.children, $("<ul></ul>").appendTo(div), "", open);
      if( active && tree.nodes[active] )
        tree.activeNode = tree.nodes[active];
      if( opts.onPostInit )
        opts.onPostInit.call(tree, false, false);
    });
  };

})(jQuery);
