create table vwbrit_log (
	logdt		text	not null,
	logtext		text	not null,
	tafelnr		integer	not null
);
