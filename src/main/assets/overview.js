// Functions the overview pages (overview_*.html) share; OverviewFragment calls them.
function d(s){return s===undefined?'':decodeURIComponent(String(s).replace(/\+/g,' '));}
function h(id,v){document.getElementById(id).innerHTML=v;}
function t(id,v){document.getElementById(id).textContent=v;}
function loadStylesheet(host){var l=document.createElement('link');l.rel='stylesheet';l.href=host+'/wp-content/themes/tearline/style.css';document.head.appendChild(l);}
function info(ti,au,re,rd,up,id){h('title',d(ti));h('authors',d(au));h('reviewers',d(re));t('revision',rd);t('updated',up);t('tid',id);}
function setInfoPost(ti,au,re,rd,up,id,p,s,ai,lo){info(ti,au,re,rd,up,id);h('primary',d(p));h('secondary',d(s));h('intro',d(ai));h('looking',d(lo));}
var setInfoPublic=setInfoPost;
function setInfoVanilla(ti,au,re,rd,up,id,su){info(ti,au,re,rd,up,id);h('summary',d(su));}
function setNoQuestions(){h('questions','<li>No questions.</li>');}
function setQuestion(q){var li=document.createElement('li');li.innerHTML=d(q);document.getElementById('questions').appendChild(li);}
function removeDataSources(){h('sources','');}
function setNoDataSources(){h('sources','<li>No data sources.</li>');}
function setDataSource(url,ti,ty){var li=document.createElement('li'),a=document.createElement('a');a.href=d(url);a.innerHTML=d(ti);
li.appendChild(a);li.appendChild(document.createTextNode(' ('+ty+')'));document.getElementById('sources').appendChild(li);}
