>TYPE	TABLE
>NAME	klist
>RECORD main MAXROWS 2 SIZE 26
DESCR	1	A	64	-	-	"Description"
CODE	2	A	64	-	-	"Code"
